/*
 * Shared base for the plugin goals. It gathers the project, session and path parameters that Maven
 * injects, and init fills in defaults. It then builds text scripts for the posh shell from fixed
 * command fragments plus the project's coordinates and directories. Most goals call init first,
 * join several of these script builders, and pass the result to runScript. runScript prints the
 * script, writes it to a temporary .osh file and feeds that file to the shell as standard input.
 * The WAR goals also call addManifestToWar, and copyDependencies runs the assembly plugin to
 * gather dependencies into a directory.
 */
package syvevio;

import aQute.lib.osgi.Analyzer;
import aQute.lib.osgi.Jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.Manifest;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Settings;
import org.codehaus.plexus.components.interactivity.InputHandler;
import org.codehaus.plexus.util.FileUtils;
import org.twdata.maven.mojoexecutor.MojoExecutor;

public abstract class AbstractPSFMojo extends AbstractMojo
{
	/**
	 * Base URL of the repository server that getRepoScript starts. Its port must match the 9085
	 * passed to poshx:sfs and the URL written out by createReposFile.
	 */
	public static final String HTTP_LOCALHOST_9085_MAVEN_REPO = "http://localhost:9085/maven_repo/";

	/**
	 * The OSGi Symbolic Name of the bundle you want to deploy to the fabric.
	 */
	@Parameter(defaultValue = "${project.groupId}.${project.artifactId}")
	protected String osgiSymbolicName;

	/**
	 * Home of the Syvevio Service Fabric.
	 */
	@Parameter(defaultValue = "${psf.home}")
	protected String fabricHome;

	/**
	 * The user's home directory.
	 */
	@Parameter(defaultValue = "${user.home}")
	protected String userHome;

	/**
	 * Directory of all produced artifacts.
	 */
	@Parameter(defaultValue = "${project.build.directory}", required = true)
	protected File outputDirectory;

	/**
	 * The local m2 repository used to find our own build artifact.
	 */
	@Parameter(defaultValue = "${localRepository}")
	protected ArtifactRepository localRepository;

	/**
	 * The console input and output handler for user prompts.
	 */
	@Component
	protected InputHandler inputHandler;

	@Parameter(defaultValue = "${project}")
	protected MavenProject project;

	@Parameter(defaultValue = "${settings}", readonly = true)
	protected Settings settings;

	/**
	 * The session and plugin manager are used only by copyDependencies, to run another plugin's
	 * goal inside this build.
	 */
	@Parameter(defaultValue = "${session}")
	protected MavenSession session;

	@Component
	protected BuildPluginManager pluginManager;

	/**
	 * Fills the two values that may still be null after injection. fabricHome falls back to the
	 * FABRIC_HOME environment variable and stays null if that is unset too. osgiSymbolicName falls
	 * back to groupId.artifactId. It must run before getPoshCommand or any script that uses
	 * osgiSymbolicName.
	 */
	protected void init()
	{
		if (fabricHome == null)
		{
			fabricHome = System.getenv( "FABRIC_HOME" );
		}
		if (osgiSymbolicName == null)
		{
			osgiSymbolicName = getSymbolicName();
		}
	}
	/**
	 * Commandline later splits this single string, so --noshutdown reaches the shell as an
	 * argument rather than as part of the executable path.
	 */
	protected String getPoshCommand()
	{
		return fabricHome + File.separatorChar + "bin" + File.separatorChar + "posh --noshutdown";
	}

	/**
	 * The returned file is what runFabric opens as the shell's standard input; it goes to the
	 * default temp directory.
	 */
	protected File writeControllerScript(String script)
			throws IOException
	{
		File scriptFile = File.createTempFile( "controller", ".osh" );
		FileUtils.fileWrite( scriptFile.getCanonicalPath(), script );
		return scriptFile;
	}

	/**
	 * Order matters. It first writes an index of the directory whose resource URLs are based at
	 * the repository URL, then copies maven_repo.xml into that directory. Only then does it serve
	 * the directory on port 9085, so the URLs in the index resolve.
	 */
	protected String getRepoScript(File repoDirFile)
	{
		String repoDir = repoDirFile.getAbsolutePath();
		return "echo Building OSGi repository index.\n" +
				"nim:index -b " + HTTP_LOCALHOST_9085_MAVEN_REPO + " -i maven_repo:1 " + repoDir + "\n" +
				"cp maven_repo.xml " + repoDir + "\n" +
				"echo Starting OSGi repository server.\n" +
				"poshx:sfs 9085 maven_repo " + repoDir + "\n";
	}
	/**
	 * The same directory is indexed and served by getRepoScript and receives the repos file from
	 * createReposFile.
	 */
	protected File getMavenRepoDir()
	{
		return new File( localRepository.getBasedir() );
	}

	/**
	 * Logging prefix placed before the deploy, validate and run scripts: it sets a policy for the
	 * logging bundles, then configures logging at info level.
	 */
	protected String getLogConfigScript()
	{
		return "nim:policy -R osgi.resolved.bundle/slf4j.api osgi.active.bundle/com.syvevio.util.logman\n" +
				"log-config -c\n log-config -l info\n";
	}

	/**
	 * These steps expect the repository to be served already and the repos file to exist in it.
	 * The script starts and connects to the fabric and registers both served files. It then
	 * imports target/classes/system.xml, deploys the system named artifactId.system, and prints
	 * status after 10 seconds and again after 40 in total.
	 */
	protected String createDeployScript()
	{
		return "fibre -I\n" +
				"fabric:connect\n" +
				"fabric:repos -lmc " + HTTP_LOCALHOST_9085_MAVEN_REPO + "fabric-maven.repos\n" +
				"fabric:repos -l " + HTTP_LOCALHOST_9085_MAVEN_REPO + "maven_repo.xml\n" +
				" fabric:import -f " + outputDirectory.getAbsolutePath() + File.separatorChar + "classes" + File.separatorChar + "system.xml\n" +
				"fabric:deploy " + project.getArtifactId() + ".system\n" +
				"sleep 10\n" +
				"fabric:status -V\n" +
				"sleep 30\n" +
				"fabric:status -V\n";
	}

	/**
	 * Unlike createDeployScript, this indexes and serves the build output directory itself as
	 * war_repo on the same port. It deploys the system named plain artifactId from
	 * target/system.xml, not from target/classes.
	 */
	protected String createDeployWarScript()
	{
		return "nim:index -b http://localhost:9085/war_repo/ -i war:1 " + outputDirectory.getAbsolutePath()+"\n" +
				"sleep 2\n" +
				"cp war.xml " + outputDirectory.getAbsolutePath()+"\n" +
				"echo Starting OSGi repository server.\n" +
				"poshx:sfs 9085 war_repo " + outputDirectory.getAbsolutePath()+"\n" +
				 "fibre -I\n"+
				 "fabric:connect\n"+
				 "fabric:repos -lc http://localhost:9085/war_repo/war.xml\n " +
				 "fabric:import -f "+ outputDirectory.getAbsolutePath()+File.separatorChar+"system.xml\n" +
				 "fabric:deploy " + project.getArtifactId() + "\n" +
				  "sleep 10\n"+
				  "fabric:status -V\n"+
				  "sleep 30\n"+
				  "fabric:status -V\n";
	}

	/**
	 * Writes the file that createDeployScript registers with -lmc; its one entry points at the
	 * served maven_repo.xml index. Any existing file is overwritten.
	 */
	protected void createReposFile(File mavenRepoDir)
			throws IOException
	{
		File repoFile = new File( mavenRepoDir, "fabric-maven.repos" );
		FileUtils.fileWrite( repoFile.getCanonicalPath(),
				"index.name: maven_repo\n" +
						"maven_repo;1:  http://localhost:9085/maven_repo//maven_repo.xml" );
	}

	protected void printDivision()
	{
		System.out.println( "-------------------------------------------------------------------------------" );
	}
	protected void printInitialDivision()
	{
		System.out.println();
		System.out.println();
		printDivision();
		System.out.println();
	}

	/**
	 * Shows the script in here-document form, headed by the command it is fed to.
	 */
	protected void printScript(String command, String script)
	{
		System.out.println("The following is the script being generated \n");
		printDivision();
		System.out.println();
		System.out.println(command+" <<EOF\n");
		System.out.println(script);
		System.out.println("EOF");
		System.out.println();
		printDivision();
	}

	/**
	 * Takes its arguments as (script, command), the reverse of printScript. It blocks until the
	 * shell process ends.
	 */
	protected void runScript(String script, String command)
			throws MojoExecutionException, IOException
	{
		printScript(command, script);
		FabricUtil.runFabric( command, writeControllerScript( script ) );
	}

	/**
	 * Reads target/artifactId-version as an exploded WAR directory and has bnd compute a manifest
	 * for it. Every package is private, every import is optional, and the context path is the
	 * artifactId. The whole directory is written as the jar named by getWABName.
	 * Bundle-SymbolicName comes from getSymbolicName, so a configured osgiSymbolicName does not
	 * change it. Example: org.example:shop:1.0-SNAPSHOT reads target/shop-1.0-SNAPSHOT and writes
	 * target/shop-1.0-SNAPSHOT.jar. The finally block closes both jar and analyzer even when
	 * calculation or writing throws.
	 */
	protected void addManifestToWar()
			throws Exception
	{
		Analyzer analyzer = new Analyzer();
		final String fileWithoutExtension = getArtifactFileNameWithoutExtension();
		File warTmpDir = new File( fileWithoutExtension );
		Jar bin = new Jar( warTmpDir );
		try
		{
			analyzer.setJar( bin );
			analyzer.setProperty( "Bundle-SymbolicName", getSymbolicName() );
			analyzer.setProperty( "Private-Package", "*" );
			String version = getOSGIVersion();
			analyzer.setProperty( "Bundle-Version", version );
			analyzer.setProperty( "Import-Package", "*;resolution:=optional" );
			analyzer.setProperty( "Web-ContextPath", project.getArtifactId() );
			Manifest manifest = analyzer.calcManifest();
			bin.setManifest( manifest );
			bin.write( new File( getWABName() ) );
		}
		finally
		{
			bin.close();
			analyzer.close();
		}
	}

	private String getArtifactFileNameWithoutExtension()
	{
		return project.getBuild().getDirectory() + File.separatorChar + project.getArtifactId() + "-" +
				project.getVersion();
	}

	protected String getWABName()
	{
		return getArtifactFileNameWithoutExtension() + ".jar";
	}

	protected String getSymbolicName()
	{
		return project.getGroupId() + "." + project.getArtifactId();
	}

	/**
	 * Every character that is not a letter or digit becomes a dot, e.g. 1.0-SNAPSHOT gives
	 * 1.0.SNAPSHOT and 2_1 gives 2.1.
	 */
	protected String getOSGIVersion()
	{
		return project.getVersion().replaceAll( "[^0-9A-Za-z]", "." );
	}

	/**
	 * Runs the assembly plugin's single goal inside the current build, using the dir-dependencies
	 * descriptor. The added plugin dependency supplies that descriptor. Failures of the nested
	 * goal surface as MojoExecutionException.
	 */
	protected File copyDependencies()
			throws MojoExecutionException
	{
		Plugin plugin = MojoExecutor.plugin(
				MojoExecutor.groupId( "org.apache.maven.plugins" ),
				MojoExecutor.artifactId( "maven-assembly-plugin" ),
				MojoExecutor.version( "2.3" ) );

		Dependency dependency = new Dependency();
		dependency.setArtifactId( "psf-plugin-assembly" );
		dependency.setGroupId( "com.syvevio" );
		dependency.setVersion( "1.0-SNAPSHOT" );
		plugin.addDependency( dependency );

		MojoExecutor.executeMojo(
				plugin,
				MojoExecutor.goal( "single" ),
				MojoExecutor.configuration(
						MojoExecutor.element( MojoExecutor.name( "descriptorRefs" ),
								MojoExecutor.element( MojoExecutor.name( "descriptorRef" ), "dir-dependencies" )
						)
				),
				MojoExecutor.executionEnvironment(
						project,
						session,
						pluginManager
				)
		);

		// The path target/artifactId-version-dependencies is computed here, not checked for
		// existence.
		return new File( outputDirectory, project.getArtifactId() + "-" + project.getVersion() + "-dependencies" );

	}
}
