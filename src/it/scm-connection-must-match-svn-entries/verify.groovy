def log = new File(basedir, 'build.log').text
assert log.contains("Wrong SCM connection 'scm:svn:https://svn.example/svnroot/trunk/dev/petals/other' ; "
        + "'scm:svn:https://svn.example/svnroot/trunk/dev/petals/wrong' was expected.")
assert log.contains('.svn/entries file is not present or not readable ; rule ignored.')
assert !log.contains('The rule left a file or an svnserve connection open.')
