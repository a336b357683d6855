/*
 * Smoke-tests a WAR on a single node. It builds the bundle jar with addManifestToWar, then in one
 * shell session changes into the build directory and indexes it into artifactId.xml. The script
 * registers that index, adds the bundle by symbolic name and OSGi version, and prints the address
 * to open.
 */
package syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "test-war")
public class PSFTestWarMojo extends AbstractPSFMojo
{

	public void execute()
			throws MojoExecutionException
	{
		try
		{
			printInitialDivision();
			System.out.println( "OSGi-ing the WAR " );
			printInitialDivision();

			init();
			addManifestToWar();
			System.out.println( "Basic test, loading into a single node of the fabric." );
			printDivision();

			final String artifactId = project.getArtifactId();
			// The cd must come first because index uses "." and repos uses a relative file name.
			// The version comes from getOSGIVersion, e.g. 1.0.SNAPSHOT for 1.0-SNAPSHOT, matching
			// the manifest's Bundle-Version.
			String script =
					"cd "+project.getBuild().getDirectory()+"\n"+
					"index  "+ artifactId +" .\n" +
					"repos -l " + artifactId + ".xml\n" +
					"nim add -tpv osgi.active.bundle/" + getSymbolicName() + ":" + getOSGIVersion() + "\n" +
					"echo Now, wash your hands and then visit http://localhost:9000/" + artifactId + "\n";

			runScript( script, getPoshCommand() );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to deploy.", e );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to deploy.", e );
		}
	}

}
