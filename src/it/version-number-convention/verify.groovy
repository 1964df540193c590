def log = new File(basedir, 'build.log').text
assert log.contains('Project version 1.2.3-SNAPSHOT does not match the trunk format')
assert log.contains('Project version 1.2.0 does not match the branches format')
assert log.contains('Project no-scm:1.2.3-SNAPSHOT has no scm connection defined!')
