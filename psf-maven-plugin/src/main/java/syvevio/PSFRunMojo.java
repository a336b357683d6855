/*
 * Starts an ordinary fabric node with a two-line script and then keeps the Maven process waiting.
 */
package syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 *  Creates and starts a normal fabric instance.
 */
@Mojo(name = "run")
public class PSFRunMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		System.out.println("Running normal PSF instance.");

		init();

		printInitialDivision();

		try
		{
					final String script =
					"fibre -d \necho Fabric instance ready.";
			runScript(script, getPoshCommand());

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException("Failed to create temporary file.", e);
		}
		try
		{
			// Same wait of about 27.8 hours as run-controller, but here an interrupt falls through
			// and Shutdown is still printed.
			Thread.sleep( 100000000 );
		}
		catch (InterruptedException e)
		{
			Thread.interrupted();
		}
		System.out.println("Shutdown");
	}
}
