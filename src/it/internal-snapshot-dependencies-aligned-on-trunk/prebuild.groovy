// Serves svn-trunk/ as the trunk of a new repository from svnserve on 127.0.0.1 (default port);
// verify.groovy stops it by its pid.
def run = { List cmd ->
    def proc = cmd.execute(null, basedir)
    proc.waitForProcessOutput(System.out, System.err)
    assert proc.exitValue() == 0 : cmd
}
def repo = new File(basedir, 'repo')
run(['svnadmin', 'create', repo.path])
run(['svn', 'import', '-q', '-m', 'trunk', 'svn-trunk', repo.toURI().toString().replace('file:/', 'file:///') + 'trunk'])
run(['svnserve', '-d', '--listen-host', '127.0.0.1', '-r', repo.path, '--pid-file', 'svnserve.pid'])
def pidFile = new File(basedir, 'svnserve.pid')
for (int i = 0; i < 50 && !pidFile.exists(); i++) {
    Thread.sleep(100)
}
assert pidFile.exists()
