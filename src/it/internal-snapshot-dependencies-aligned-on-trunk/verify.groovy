['kill', new File(basedir, 'svnserve.pid').text.trim()].execute().waitFor()

def log = new File(basedir, 'build.log').text
assert log.contains('Project depends on behind 1.1-SNAPSHOT but trunk SNAPSHOT version is 1.2-SNAPSHOT.')
assert log.contains('Found locally added version of com.sellefen.it:local-parent POM at')
