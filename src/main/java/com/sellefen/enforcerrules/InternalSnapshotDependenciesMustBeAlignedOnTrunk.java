/*
 * Enforcer rule that, for a SNAPSHOT project, checks that its parent and every dependency in the
 * listed internal groups use exactly the version currently on trunk. doExecute resolves each
 * dependency's POM, checkSnapshotVersion filters and compares, and
 * getCurrentSnapshotVersionFromTrunk learns the trunk version by exporting the top-level files of
 * the project's SVN trunk URL with SVNKit into a temporary directory and reading its pom.xml.
 * Successful lookups are kept in a static map shared by all instances in the JVM. The static
 * initializer registers the SVNKit protocol factories, which must be in place before any export.
 */
package com.sellefen.enforcerrules;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * The purpose is to make sure that developers project (not for branches
 * roamers) always depend on SNAPSHOT versions aligned with trunk.
 */
public class InternalSnapshotDependenciesMustBeAlignedOnTrunk extends
        AbstractRule {

    /**
     * Keyed by the dependency's MavenProject; only non-null versions are stored, since
     * ConcurrentHashMap rejects null values, so a failed lookup is tried again on the next call.
     */
    private static final Map<MavenProject, String> trunkSnapshotVersionsMap = new ConcurrentHashMap<MavenProject, String>();

    static {
        final File tempDir = new File(System.getProperty("java.io.tmpdir"));
        svnConfigDir = new File(tempDir, "enforcer.svnkit");

        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
    }

    private static final File svnConfigDir;

    @Override
    protected void doExecute(final EnforcerRuleHelper helper) throws Exception {

        final MavenProject mavenProject = (MavenProject) helper
                .evaluate("${project}");
        
        // Example: '2.1-SNAPSHOT' is checked, while a release '2.1' returns at once without
        // looking at the parent or dependencies.
        if (!mavenProject.getVersion().endsWith("SNAPSHOT")) {
            // This rule checks only snapshot projects
            return;
        }
        
        final MavenProject parentMavenProject = mavenProject.getParent();

        if (parentMavenProject != null) {
            // The parent is held to the same rule as a dependency and must also match trunk.
            checkSnapshotVersion(helper, mavenProject.getParent());
        }
        
        for (final Dependency dep : mavenProject.getDependencies()) {

            // Each dependency is rebuilt from the repository to read its own version and SCM
            // connection; non-internal ones are only dropped afterwards in checkSnapshotVersion,
            // so a resolution failure fails the rule even for them.
            MavenProject dependencyMavenProject = findMavenProjectForDependency(
                    helper, mavenProject, dep);

            checkSnapshotVersion(helper, dependencyMavenProject);

        }

    }

    private final void checkSnapshotVersion(final EnforcerRuleHelper helper, 
            final MavenProject dependencyMavenProject) throws Exception {
        if (!isPetalsLinkProject(dependencyMavenProject)) {
            return;
        }

        String trunkSnapshotVersion = getCurrentSnapshotVersionFromTrunk(helper, dependencyMavenProject);
        // Null here means the export failed or the trunk POM had no readable version; a missing
        // SCM or a non-trunk URL has already thrown instead.
        if (trunkSnapshotVersion == null) {
            // the dependency was probably just added locally ; look in .svn/entries for
            // the expected scm connection URL
            final String scmConnectionFromSvnEntries = 
                SvnUtil.grepScmConnectionFromSvnEntries(dependencyMavenProject);
            // The fallback needs a readable .svn/entries with an https line and a POM file on
            // disk; the entries value is only tested for presence, not compared.
            if ((scmConnectionFromSvnEntries != null) && (dependencyMavenProject.getFile() != null)) {
                // look for the version locally
                trunkSnapshotVersion = VersionUtil.findVersionInPom(dependencyMavenProject.getFile());
                if (trunkSnapshotVersion != null) {
                    helper.getLog().info(String.format("Found locally added version of %s:%s POM at %s.",
                            dependencyMavenProject.getGroupId(), dependencyMavenProject.getArtifactId(),
                            dependencyMavenProject.getFile()));
                }
            }        
        }

        // Still unknown after the fallback, so the rule fails rather than passing the dependency
        // unchecked.
        if (trunkSnapshotVersion == null) {
            throw new EnforcerRuleException(
                    "Cannot guess trunk SNAPSHOT version");
        }

        // Exact string comparison: dependency '1.3-SNAPSHOT' against trunk '1.4-SNAPSHOT' fails,
        // and so does '1.4' against '1.4-SNAPSHOT'.
        if (!dependencyMavenProject.getVersion()
                .equals(trunkSnapshotVersion)) {
            throw new EnforcerRuleException(String.format(
                    "Project depends on %s %s but trunk SNAPSHOT "
                            + "version is %s.", dependencyMavenProject
                            .getArtifactId(), dependencyMavenProject
                            .getVersion(), trunkSnapshotVersion));
        }
    }

    private final String getCurrentSnapshotVersionFromTrunk(
            final EnforcerRuleHelper helper, final MavenProject mavenProject)
            throws Exception {
        // A cache hit skips the whole SVN round trip.
        if (trunkSnapshotVersionsMap.containsKey(mavenProject)) {
            return trunkSnapshotVersionsMap.get(mavenProject);
        }

        final DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);

        final Scm scm = mavenProject.getScm();
        if (scm == null || scm.getConnection() == null) {

            throw new EnforcerRuleException(String.format(
                    "Project %s:%s has no scm connection defined!",
                    mavenProject.getArtifactId(), mavenProject.getVersion()));
        }

        // Strips the 'scm:svn:' prefix to leave the bare repository URL; the test below only
        // requires the word 'trunk' somewhere in it.
        final String svnUrlStr = mavenProject.getScm().getConnection()
                .replaceAll("scm:svn:", "");

        if (!svnUrlStr.contains("trunk")) {
            throw new EnforcerRuleException(String.format(
                    "Project depends on %s %s but its scm is not trunk!",
                    mavenProject.getArtifactId(), mavenProject.getVersion()));
        }

        final SVNURL svnUrl = SVNURL.parseURIEncoded(svnUrlStr);

        final File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // The export target is '<groupId>_<artifactId>' under the temp dir, for example
        // 'com.sellefen_core'; it is reused across runs because the export below forces overwrite.
        final File checkoutTempDir = new File(tempDir, mavenProject
                .getGroupId()
                + "_" + mavenProject.getArtifactId());

        // mkdir creates only the last level and returns false when the directory already exists,
        // so existence is checked afterwards instead of the return value.
        svnConfigDir.mkdir();
        if (!svnConfigDir.exists()) {
            throw new EnforcerRuleException(
                    "SVNKit temporary config dir does not exist or cannot be created.");
        }

        // Credentials come from system properties and fall back to anonymous ones when unset; they
        // are applied only to https URLs below.
        String username = System.getProperty("petalslink.scm.username");
        String password = System.getProperty("petalslink.scm.password");

        if (username == null) {
            username = "anonymous";
        }
        if (password == null) {
            password = "anonymous";
        }

        helper.getLog().info(
                String.format(
                        "Using '%s' as subversion username.",
                        username));

        final DefaultSVNAuthenticationManager authManager = new DefaultSVNAuthenticationManager(
                svnConfigDir, true, username, password);

        final SVNClientManager svnClientManager = SVNClientManager
                .newInstance(options);
        // Other schemes keep the client manager's default authentication.
        if (svnUrlStr.startsWith("https")) {
            svnClientManager.setAuthenticationManager(authManager);
        }

        final SVNUpdateClient svnUpdateClient = svnClientManager
                .getUpdateClient();

        // Up to ten attempts; only an SVNException whose direct cause is a SocketTimeoutException
        // is retried, and every other SVN failure returns null on the first try.
        final int TIMEOUT_RETRYING = 10;
        for (int i = 0; i < TIMEOUT_RETRYING; i++) {
            try {
                // Exports HEAD with '\n' line endings and forced overwrite, at depth FILES so only
                // the trunk's top-level files such as pom.xml are fetched, not subdirectories.
                svnUpdateClient.doExport(svnUrl, checkoutTempDir,
                        SVNRevision.UNDEFINED, SVNRevision.HEAD, "\n", true,
                        SVNDepth.FILES);
                break;
                
            } catch (SVNException e) {
                if (e.getCause() != null
                        && e.getCause().getClass().equals(
                                SocketTimeoutException.class)) {

                    // On the tenth timeout the method logs a warning and returns null, letting the
                    // caller try the local fallback.
                    if (i == TIMEOUT_RETRYING - 1) {
                        helper
                                .getLog()
                                .warn(
                                        String
                                                .format(
                                                        "Cannot contact the following svn url: '%s', in order to perform export",
                                                        svnUrlStr, mavenProject
                                                                .getGroupId(),
                                                        mavenProject
                                                                .getArtifactId()),
                                        e);
                        // give up without failing the build
                        svnClientManager.dispose();
                        return null;
                    } else {
                        helper.getLog().warn(
                                String.format(
                                        "Timeout occured, retry svn export for: '%s'",
                                        svnUrl));
                    }
                } else {
                    helper
                            .getLog()
                            .warn(
                                    String
                                            .format(
                                                    "Cannot export SVN url '%s' ; maybe it is incorrect in %s:%s POM ; or it is normal if POM has just been added locally.",
                                                    svnUrlStr,
                                                    mavenProject.getGroupId(),
                                                    mavenProject
                                                            .getArtifactId()));
                    // A non-timeout SVN error also returns null, for instance a wrong URL or a POM
                    // that exists only locally.
                    svnClientManager.dispose();
                    return null;
                }
            }
        }
        // Reaching this point means the loop ended on a successful export, because every failing
        // path has already returned.
        svnClientManager.dispose();
        final File checkedOutPom = new File(checkoutTempDir, "pom.xml");
        // A reachable URL without a top-level pom.xml is a hard failure, not a case for the local
        // fallback.
        if (!checkedOutPom.exists()) {
            throw new EnforcerRuleException(String.format(
                    "SVN url '%s' does not contain any POM file.", svnUrlStr));
        }

        final String version = VersionUtil.findVersionInPom(checkedOutPom);

        if (version != null) {
            trunkSnapshotVersionsMap.put(mavenProject, version);
        }

        return version;

    }

}
