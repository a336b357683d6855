/*
 * Deploys a WAR project as a fabric system. It bundles the exploded WAR with an OSGi manifest,
 * renders target/system.xml from a Velocity template, then runs the logging prefix and the WAR
 * deploy script in one shell session. The Velocity engine is configured once per mojo instance
 * from a classpath properties resource and reused by buildSystemXML.
 */
package syvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

@Mojo(name = "deploy-run-war", requiresDependencyResolution = ResolutionScope.RUNTIME)
public class PSFDeployRunWarMojo extends AbstractPSFMojo

{

	private final VelocityEngine velocity;

		/**
		 * An IOException while reading psf-velocity.properties is only printed, and the engine is
		 * still initialised with whatever was loaded.
		 */
		public PSFDeployRunWarMojo()
				{
					ExtendedProperties extendedProperties = new ExtendedProperties();
					 try
					 {
						 extendedProperties.load(AbstractPSFMojo.class.getResourceAsStream("/psf-velocity.properties"));
					 }
					 catch (IOException e)
					 {
						 e.printStackTrace();
					 }
					 velocity  =new VelocityEngine();
					 velocity.setExtendedProperties(extendedProperties);
					 velocity.init();
		}



		public void execute()
			throws MojoExecutionException
	{
		try
		{
			printInitialDivision();
			System.out.println( "Deploying project's system.xml and running Administration node. Add further nodes with:\n\n$ mvn psf:run\n" );
			printInitialDivision();
			// Order matters: init fills fabricHome for the command, and addManifestToWar writes
			// the bundle jar. buildSystemXML then writes target/system.xml; the deploy script
			// indexes the jar and imports system.xml.
			init();
			addManifestToWar();
			System.out.println("Building system.xml");
			buildSystemXML();
			String script =  getLogConfigScript() + createDeployWarScript();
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

	/**
	 * The template sees systemName, which is the artifactId the deploy script also deploys, and
	 * symbolicName, which is groupId.artifactId. Any failure to load the template is wrapped
	 * before the output file is opened, so no system.xml is created in that case.
	 */
	private void buildSystemXML()
			throws MojoExecutionException, IOException
	{
		VelocityContext context = new VelocityContext();
		context.put("systemName",getSystemName());
		context.put("symbolicName",getSymbolicName());
		Template template = null;

		try
		{
			template = velocity.getTemplate("war-system.vm");
		}
		catch( ResourceNotFoundException rnfe )
		{
			throw new MojoExecutionException("Error building system.xml file", rnfe);
		}
		catch( ParseErrorException pee )
		{
			throw new MojoExecutionException("Error building system.xml file", pee);
		}
		catch( MethodInvocationException mie )
		{
			throw new MojoExecutionException("Error building system.xml file", mie);
		}
		catch (Exception e)
		{
			throw new MojoExecutionException("Error building system.xml file", e);
		}
		// An existing system.xml is overwritten, and the writer is closed even if merging throws.
		FileWriter writer = new FileWriter(new File(outputDirectory, "system.xml"));
		try
		{
			template.merge(context, writer);
		}
		finally
		{
			writer.close();
		}

	}

	private String getSystemName()
	{
		return project.getArtifactId();
	}
}
