/*
 * Shared base for Maven Enforcer rules: execute logs the rule's class name, runs the subclass's
 * doExecute and turns any non-enforcer exception into an EnforcerRuleException, while the cache
 * callbacks keep any earlier result from being reused. Subclasses also get helpers that classify a
 * project by group id, artifact id, packaging or SCM connection. Another helper resolves a
 * dependency's POM into a MavenProject through the build's local repository and the project's
 * remote repositories.
 */
package com.sellefen.enforcerrules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

abstract class AbstractRule implements EnforcerRule {

    /**
     * Finds the first 'svnroot/trunk/<dev|research>/<segment>/' fragment; group 1 is the area and
     * group 2 the segment after it, which cannot contain a slash.
     */
    private static final Pattern svnSectionPattern = Pattern
            .compile("svnroot/trunk/(dev|research)/([^/]*)/");

    public static final String PETALSLINK_SNAPSHOT_REPO = "http://maven.repository.example/public-snapshot";
    public static final String PETALSLINK_ARTIFACTORY_SNAPSHOT_REPO = "http://m2proxy.example:8081/artifactory/libs-snapshot-local";

    /**
     * Tries to find the petals "package" a project belongs to, based on its 
     * svn trunk url.
     * 
     * <p/>
     * 
     * Examples, trunk/dev/petals/ will be transformed to PETALS ; 
     * trunk/research/myresearchtopic will be transformed to RESEARCH.
     */
    protected final SvnSection guessMavenProjectSvnSection(final MavenProject mavenProject) {

        // A project without SCM, or without a connection string, cannot be classified.
        if (mavenProject.getScm() == null) {
            return SvnSection.UNKNOWN;
        }

        if (mavenProject.getScm().getConnection() == null) {
            return SvnSection.UNKNOWN;
        }

        final Matcher matcher = svnSectionPattern.matcher(mavenProject
                .getScm().getConnection());
        if (matcher.find()) {

            // Example: a connection containing 'svnroot/trunk/dev/petals/' gives group 2 'petals',
            // which is handed to SvnSection.fromString; any 'research' match returns RESEARCH
            // whatever the segment is.
            if (matcher.group(1).equals("dev")) {
                final String guessedSvnSection = matcher.group(2);
                return SvnSection.fromString(guessedSvnSection);
            }
            // Each research project has its own svn subtree, so it has no
            // interesting info.
            else {
                return SvnSection.RESEARCH;
            }
        } else {
            // A connection with no trunk fragment, such as one under branches, yields UNKNOWN.
            return SvnSection.UNKNOWN;
        }
    }

    protected final boolean isPetalsLinkProject(final MavenProject mavenProject) {

        final String groupId = mavenProject.getGroupId();
        final String artifactId = mavenProject.getArtifactId();

        return isPetalsLinkProject(groupId, artifactId);

    }

    protected final boolean isPetalsLinkProject(String groupId,
            String artifactId) {
        // This artifact id is excluded before the group prefixes are tested, so it is rejected
        // even under a listed group.
        if ("petals-jaas".equals(artifactId)) {
            return false;
        }
        // These are prefix tests, so sub-groups such as 'org.ow2.petals.foo' also match; groupId
        // must be non-null.
        if (groupId.startsWith("com.sellefen")) {
            return true;
        } else if (groupId.startsWith("com.petalslink")) {
            return true;
        } else if (groupId.startsWith("org.ow2.dragon")) {
            return true;
        } else if (groupId.startsWith("org.ow2.easywsdl")) {
            return true;
        } else if (groupId.startsWith("org.ow2.petals")) {
            return true;
        } else {
            return false;
        }

    }

    protected final boolean isSelleFenProject(
            final MavenProject mavenProject) {

        final String groupId = mavenProject.getGroupId();
        final String artifactId = mavenProject.getArtifactId();

        return isSelleFenProject(groupId, artifactId);

    }

    protected final boolean isSelleFenProject(String groupId,
            String artifactId) {
        // Unlike the prefix test above, both ids must match exactly, so only com.sellefen:sellefen
        // qualifies.
        if (groupId.equals("com.sellefen")
                && artifactId.equals("sellefen")) {
            return true;
        }

        return false;

    }

    protected final boolean isJbiSharedLibraryProject(
            final MavenProject mavenProject) {

        final String packaging = mavenProject.getPackaging();

        // A null packaging counts as not a shared library instead of throwing.
        return (packaging != null && packaging.equals("jbi-shared-library"));

    }

    protected final MavenProject findMavenProjectForDependency(
            final EnforcerRuleHelper helper, final MavenProject mavenProject,
            final Dependency dependency) throws EnforcerRuleException,
            ExpressionEvaluationException, ComponentLookupException {

        // The local repository comes from the build's expression context, so this needs a helper
        // bound to a running build.
        final ArtifactRepository localRepository = (ArtifactRepository) helper
                .evaluate("${localRepository}");

        final ArtifactFactory artifactFactory = helper
                .getComponent(ArtifactFactory.class);
        // Coordinates, including classifier and type, are taken straight from the dependency
        // declaration; the builder below then loads the matching POM.
        final Artifact pomArtifact = artifactFactory.createArtifact(dependency
                .getGroupId(), dependency.getArtifactId(), dependency
                .getVersion(), dependency.getClassifier(), dependency.getType());

        final MavenProjectBuilder mpb = helper
                .getComponent(MavenProjectBuilder.class);

        try {
            // Resolution searches the current project's remote repositories plus the local one; a
            // POM that cannot be built becomes a rule failure.
            return mpb.buildFromRepository(pomArtifact,
                    mavenProject.getRemoteArtifactRepositories(),
                    localRepository);
        } catch (final ProjectBuildingException e) {
            throw new EnforcerRuleException(
                    "Cannot create dependency MavenProject.", e);
        }
    }

    /**
     * Subclasses put their check here and report a violation by throwing EnforcerRuleException;
     * any other exception is wrapped by execute.
     */
    protected abstract void doExecute(EnforcerRuleHelper helper)
            throws Exception;

    public final void execute(final EnforcerRuleHelper helper)
            throws EnforcerRuleException {
        final Log log = helper.getLog();
        try {
            log.info(String.format("Checking enforcer rule %s.", getClass()
                    .getSimpleName()));
            doExecute(helper);
        } catch (final EnforcerRuleException e) { // let e pass through
            // Rule violations are rethrown unchanged so their message reaches the user as written.
            throw e;
        } catch (final Exception e) {
            // Anything else is a fault in the check itself: its stack trace goes to stderr and it
            // is wrapped so the enforcer still records a rule failure.
            e.printStackTrace(System.err);
            throw new EnforcerRuleException("Unexpected problem."
                    + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getCacheId() {
        return ""; // no cache
    }

    @Override
    public boolean isCacheable() {
        // With caching off, the enforcer runs the rule again on every build instead of reusing an
        // earlier result.
        return false; // no cache
    }

    @Override
    public boolean isResultValid(EnforcerRule cachedRule) {
        return false; // no cache
    }
}
