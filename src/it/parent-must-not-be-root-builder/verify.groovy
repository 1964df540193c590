def log = new File(basedir, 'build.log').text
assert log.contains('Parent project aggregator:1.0-SNAPSHOT must not be a rootbuilder (aggregator) as well.')
