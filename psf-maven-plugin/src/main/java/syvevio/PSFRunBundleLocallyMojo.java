/*
 * Starts one local node that activates this bundle from a repository built out of the project's
 * dependencies. copyDependencies runs first, and its directory is then indexed and served. The
 * script then configures logging, registers the served index, raises logging to debug and adds
 * osgiSymbolicName in the active state.
 */
package syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Runs the most recent built version of this bundle locally
 */
@Mojo(name = "run-bundle")
public class PSFRunBundleLocallyMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		System.out.println("Validating.");

		init();

		printInitialDivision();

		File dependencies = copyDependencies();

		try
		{

			Artifact artifact = project.getArtifact();

			System.out.println(osgiSymbolicName);

			// The artifact's path in the local repository is only printed; the script does not use
			// this file.
			File file = localRepository.find( artifact ).getFile();

			System.out.println( file );

			String script = getRepoScript( dependencies ) +
					getLogConfigScript() +
					"nim repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n" +
					"repos\n" +
					"log-config -l debug\n" +
					"nim add " + osgiSymbolicName + "@active\n";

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
