/*
 * Starts an external shell process from a command string. It feeds the process a script file or
 * any input stream as standard input and copies its output and error to the console. Command
 * failures from either entry point surface as MojoExecutionException.
 */
package syvevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.codehaus.plexus.util.cli.Commandline;
import org.codehaus.plexus.util.cli.StreamConsumer;
import org.codehaus.plexus.util.cli.WriterStreamConsumer;

public class FabricUtil
{
	/**
	 * Opens the script as the process input; an IOException, such as a missing file, becomes a
	 * MojoExecutionException.
	 */
	public static void runFabric(String commandLineString, File script)
			throws MojoExecutionException
	{

		try
		{
			FileInputStream systemIn = new FileInputStream( script );
			FabricUtil.runFabricFromInputStream( commandLineString, systemIn );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to execute command line, I/O exception.", e );
		}
	}

	public static void runFabricFromInputStream(String commandLineString, InputStream systemIn)
			throws MojoExecutionException
	{

		try
		{
			// The child's lines are written to the JVM's own console streams, interleaved with
			// Maven's output.
			final StreamConsumer systemOut = new WriterStreamConsumer( new OutputStreamWriter( System.out ) );
			final StreamConsumer systemErr = new WriterStreamConsumer( new OutputStreamWriter( System.err ) );

			System.out.println( "Executing " + commandLineString );
			// A timeout of -1 means no limit, so this blocks until the process exits; with
			// System.in as input that lasts until the user ends the session.
			CommandLineUtils.executeCommandLine( new Commandline( commandLineString ), systemIn, systemOut, systemErr, -1 );
			// After the process has exited, the caller is held for another 100 seconds.
			Thread.sleep( 100000 );
		}
		catch (CommandLineException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to execute command line.", e );

		}
		catch (InterruptedException e)
		{
			// ignore this
		}
	}
}
