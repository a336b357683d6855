/*
 * Checks in one shell session whether the fabric can resolve this bundle from the local Maven
 * repository. It indexes and serves that repository, configures logging, registers the index and
 * raises logging to debug, then runs nim add -dtpv on osgiSymbolicName. Unlike run-bundle, it
 * serves the whole local repository rather than a copy of the dependencies.
 */
package syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Checks whether the fabric can resolve and load this bundle.
 */
@Mojo(name = "validate")
public class PSFValidateBundleMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		System.out.println( "Validating." );

		init();

		printInitialDivision();

		try
		{

			Artifact artifact = project.getArtifact();

			System.out.println( osgiSymbolicName );

			// Only printed. The script indexes the whole local repository, so the artifact must
			// already be installed there for the index to include it.
			File file = localRepository.find( artifact ).getFile();

			System.out.println( file );

			String script = getRepoScript( getMavenRepoDir() ) +
					getLogConfigScript() +
					"nim repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n" +
					"repos\n" +
					" log-config -l debug\n" +
					"nim add -dtpv " + osgiSymbolicName + "\n";

			runScript( script, getPoshCommand() );

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to deploy.", e );
		}
		printDivision();

	}
}
