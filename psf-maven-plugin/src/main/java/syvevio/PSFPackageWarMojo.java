/*
 * Only converts the WAR and runs nothing in the fabric: after init, addManifestToWar writes the
 * bundle jar. Any failure, checked or unchecked, is reported as a MojoExecutionException.
 */
package syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Converts the project's WAR into a deployable OSGi bundle.
 */
@Mojo(name = "package-war")
public class PSFPackageWarMojo extends AbstractPSFMojo
{

	public void execute()
			throws MojoExecutionException
	{
		try
		{
			printInitialDivision();
			System.out.println( "Converting WAR to deployable bundle, it is now: " + getWABName() );

			init();
			addManifestToWar();

			printDivision();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to package.", e );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to package.", e );
		}

	}

}
