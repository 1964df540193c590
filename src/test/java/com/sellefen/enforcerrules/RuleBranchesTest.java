/*
 * Checks rule branches by calling each rule's execute() with a proxy helper and reading back any
 * EnforcerRuleException message. helper() wraps a MavenProject or an exception, project() and
 * child() build projects with an optional scm connection and a parent, and failure() turns a rule
 * run into null on success or the failure text.
 */
package com.sellefen.enforcerrules;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.model.Scm;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.junit.Test;

/**
 * Branches of the rules that the src/it projects don't reach, run through execute() with a
 * helper whose evaluate() answers the given project, or throws it when it is an exception.
 */
public class RuleBranchesTest {

    /**
     * getLog is answered before the exception check, so the rule can still log when the wrapped
     * object is an exception; every other method, whatever its arguments, gets the same project or
     * the same thrown exception.
     */
    private static EnforcerRuleHelper helper(final Object project) {
        return (EnforcerRuleHelper) Proxy.newProxyInstance(RuleBranchesTest.class.getClassLoader(),
                new Class<?>[] {EnforcerRuleHelper.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLog")) {
                        return new SystemStreamLog();
                    }
                    if (project instanceof Exception) {
                        throw (Exception) project;
                    }
                    return project;
                });
    }

    private static MavenProject project(String groupId, String artifactId, String version, String connection) {
        final MavenProject project = new MavenProject();
        project.setGroupId(groupId);
        project.setArtifactId(artifactId);
        project.setVersion(version);
        // Scm is set only for a non-null connection, which lets a test build a parent with no scm
        // connection at all, as the last assertion needs.
        if (connection != null) {
            final Scm scm = new Scm();
            scm.setConnection(connection);
            project.setScm(scm);
        }
        return project;
    }

    private static MavenProject child(String version, MavenProject parent) {
        final MavenProject child = project("com.sellefen", "child", version, null);
        child.setParent(parent);
        return child;
    }

    /**
     * Only EnforcerRuleException is caught; any other exception from execute() escapes and fails
     * the calling test.
     */
    private static String failure(EnforcerRule rule, Object project) {
        try {
            rule.execute(helper(project));
        } catch (EnforcerRuleException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void unexpectedExceptionsAreWrapped() {
        // The expected text is "Unexpected problem." joined directly to the cause's message, with
        // no space between.
        assertEquals("Unexpected problem.no project", failure(new VersionNumberConvention(),
                new ExpressionEvaluationException("no project")));
    }

    @Test
    public void versionOutsideTrunkAndBranchesIsNotChecked() {
        // The tags url is neither trunk nor branches, so even a version such as "anything"
        // produces no failure.
        assertEquals(null, failure(new VersionNumberConvention(),
                project("com.sellefen", "tag", "anything", "scm:svn:svn://host/tags/tag-1")));
    }

    @Test
    public void parentWithoutModulesPasses() {
        assertEquals(null, failure(new ParentProjectMustNotBeRootBuilder(),
                child("1.0", project("com.sellefen", "parent", "1", null))));
    }

    @Test
    public void onlySnapshotsOfInternalProjectsOnTrunkAreChecked() {
        final EnforcerRule rule = new InternalSnapshotDependenciesMustBeAlignedOnTrunk();
        // Without scm, each of these parents would fail if it were checked, as the last one shows.
        assertEquals(null, failure(rule, child("1.0", project("com.sellefen", "parent", "1", null))));
        assertEquals(null, failure(rule, child("1.0-SNAPSHOT", project("com.sellefen", "petals-jaas", "1", null))));
        assertEquals(null, failure(rule, child("1.0-SNAPSHOT", project("org.example", "parent", "1", null))));
        // This parent is a snapshot whose scm points at branches, so it fails the trunk check.
        assertEquals("Project depends on parent 1-SNAPSHOT but its scm is not trunk!", failure(rule,
                child("1.0-SNAPSHOT", project("org.ow2.petals.x", "parent", "1-SNAPSHOT", "scm:svn:svn://host/branches/p"))));
        // A checked parent with no scm stops at the connection check before any version
        // comparison.
        assertEquals("Project parent:1 has no scm connection defined!", failure(rule,
                child("1.0-SNAPSHOT", project("com.petalslink", "parent", "1", null))));
    }
}
