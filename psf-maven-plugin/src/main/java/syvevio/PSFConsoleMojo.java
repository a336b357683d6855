/*
 * Runs the shell interactively. After init sets fabricHome, it starts bin/posh without
 * --noshutdown and passes Maven's own standard input through, returning only when the shell exits.
 */
package syvevio;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Opens an interactive posh console.
 */
@Mojo(name = "console")
public class PSFConsoleMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		System.out.println("Running console.");

		init();

		FabricUtil.runFabricFromInputStream(fabricHome + File.separatorChar + "bin" + File.separatorChar + "posh", System.in);
		System.out.println("Shutdown");

	}

}
