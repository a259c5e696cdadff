/*
 * Deploys a profiling agent to a remote Unix host over SSH, then runs its jpenable launcher there
 * to list JVMs, attach to one, or dump its heap. deployAgent first checks whether the agent for
 * this build and version already exists remotely. If it does not, it detects the platform with
 * uname, gets the agent archive from a local cache (downloading it if needed), and uploads and
 * unpacks it. The list, attach and dump calls run jpenable either as the SSH user or, through su
 * or sudo, as another user, and parse the XML it prints. The Java home reported by listJvms is
 * kept and passed to every later jpenable call, so listing before attaching carries that setting
 * forward.
 */
package com.zendeno.frontend.remote;

import com.ejt.framework.gui.EdtUtil;
import com.ejt.framework.gui.ProgressWindows;
import com.ejt.framework.gui.WindowUtil;
import com.ejt.framework.io.StreamCopyThread;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.zendeno.app.AppInfo;
import com.zendeno.attach.JvmProcess;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.common.CommonSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.remote.PromptChannel.PromptEofException;
import com.zendeno.frontend.remote.PromptChannel.PromptTimeoutException;
import com.zendeno.frontend.remote.SshSession.CommandResult;
import com.zendeno.frontend.remote.SshSession.SshException;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.xfer.TransferListener;

import org.jdom2.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteAgentDeployer
{
	/**
	 * Joined with agentDir to form the remote install directory, so each build tag and version
	 * gets its own directory and a new version triggers a fresh deploy.
	 */
	private static final String versionTag = FrontendApplication.BUILD_TAG + "_" + AppInfo.VERSION;

	public static enum EscalationMode
	{
		NONE("Use the SSH login user"),
		SU("Change user via su"),
		SUDO("Change user via sudo");

		private String label;

		private EscalationMode(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
	;

	/**
	 * Immutable choice of which remote user runs jpenable and how it is reached. In
	 * runRemoteCommand the label is what gets sent when a password prompt appears.
	 */
	public static class LoginSettings
	{
		/**
		 * Default for a new deployer: the SSH login user, with empty user and label.
		 */
		public static final LoginSettings NO_LOGIN = new LoginSettings(EscalationMode.NONE, "", "");

		private final EscalationMode mode;

		private final String user;

		private final String label;

		public LoginSettings(EscalationMode mode, String user, String label)
		{
			this.mode = mode;
			this.user = user;
			this.label = label;
		}

		/**
		 * Only the name decides this, so checkSuExitStatus treats an su failure as a wrong
		 * password for "root" and as denied access for any other user.
		 */
		public boolean isRoot()
		{
			return Objects.equals(user, "root");
		}

		public EscalationMode getMode()
		{
			return mode;
		}

		public String getUser()
		{
			return user;
		}

		/**
		 * Gives "SSH login user" for NONE, otherwise for example "root (via su)", with the mode
		 * name lowercased.
		 */
		@Override
		public String toString()
		{
			StringBuilder result = new StringBuilder();
			if (mode == EscalationMode.NONE)
			{
				result.append("SSH login user");
			}
			else
			{
				result.append(user);
				result.append(" (via ");
				result.append(mode.name().toLowerCase());
				result.append(")");
			}
			return result.toString();
		}
	}

	public static enum DeployStage
	{
		CHECKING("Auto-detecting remote platform"),
		DOWNLOADING_AGENT("Downloading agent libraries to local machine"),
		UPLOADING_AGENT("Uploading agent libraries to remote machine"),
		UNPACKING_AGENT("Unpacking agent libraries on remote machine"),
		DUMPING_HEAP("Dumping heap"),
		DOWNLOADING_HPROF("Downloading HPROF file");

		private String label;

		private DeployStage(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	;

	/**
	 * Receives stage changes and byte counts. Stages whose size is not known report -1 for both
	 * done and total.
	 */
	public static interface ProgressListener
	{
		public void onProgress(DeployStage stage, long done, long total);
	}

	public static final class UnknownPlatformException extends Exception
	{

	}

	public static final class UnsupportedPlatformException extends Exception
	{
		private final CommonSettings platform;

		public UnsupportedPlatformException(CommonSettings platform)
		{
			this.platform = platform;
		}

		public CommonSettings getPlatform()
		{
			return platform;
		}
	}

	public static final class AgentDownloadException extends Exception
	{

	}

	public static final class UnsupportedVersionException extends Exception
	{

	}

	public static final class PasswordRejectedException extends Exception
	{

	}

	public static final class SuAccessDeniedException extends Exception
	{

	}

	public static final class VmNotFoundException extends Exception
	{

	}

	public static final class DeployCancelledException extends Exception
	{

	}

	/**
	 * Carries the exceptionClass, exceptionMessage and userName attributes that jpenable reports
	 * in its XML output, as read by checkErrorElement.
	 */
	public static class RemoteException2 extends Exception
	{
		private final String exceptionClass;
		private final String exceptionMessage;
		private final String userName;

		public RemoteException2(String exceptionClass, String exceptionMessage, String userName)
		{
			// A null message leaves only the class name, for example "X" rather than "X: null".
			super(exceptionClass + (exceptionMessage == null ? "" : ": " + exceptionMessage));
			this.exceptionClass = exceptionClass;
			this.exceptionMessage = exceptionMessage;
			this.userName = userName;
		}

		public String getErrorType()
		{
			return exceptionClass;
		}

		public String getErrorMessage()
		{
			return exceptionMessage;
		}

		public String getUser()
		{
			return userName;
		}
	}

	/**
	 * Local cache location for an agent archive under the settings directory, grouped by build
	 * tag; mkdirs creates the directory on first use.
	 */
	public static File agentFileFor(CommonSettings settings)
	{
		File parentDir = new File(AppInfo.getInstance().getSettingsDir(), "agents/" + FrontendApplication.BUILD_TAG);
		parentDir.mkdirs();
		// The name combines the platform identifier, the version with each dot turned into an
		// underscore, and the platform archive suffix; downloadAgent reuses the same name as the
		// last part of the download URL.
		return new File(parentDir, "zendeno_agent_" + settings.getIdentifier() + "_" + AppInfo.VERSION.replace('.', '_') + settings.getArchiveSuffix());
	}

	/**
	 * Downloads the archive into archiveFile and returns true only if a regular file exists there
	 * afterwards. A user cancel returns false without any message; any other failure prints the
	 * stack trace, shows an error dialog later on the event thread, and returns false.
	 */
	public static boolean downloadAgent(final File archiveFile, final Window parent)
	{
		final String url = "https://downloads.example/zendeno/" + archiveFile.getName();
		// Each percentage the downloader reports is also sent to the progress window of the
		// parent.
		Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface()
		{
			@Override
			public void setPercentCompleted(int percentCompleted)
			{
				super.setPercentCompleted(percentCompleted);
				ProgressWindows.setPercentCompleted(percentCompleted, parent);
			}
		});
		// If a progress window is open, dialogs from the downloader are placed over it; otherwise
		// they go over the given parent.
		Window downloaderParent = ProgressWindows.getProgressWindow(parent);
		if (downloaderParent == null)
		{
			downloaderParent = parent;
		}
		downloader.setParentWindow(downloaderParent);
		downloader.setShowProxyOnErrorCode(true);
		downloader.setAskForProxy(true);
		// Setting this system property makes the downloader show its proxy dialog on the event
		// dispatch thread.
		System.setProperty("install4j.proxyDialogOnEDT", "true");
		try
		{
			downloader.connect(url).download(archiveFile, -1L, false);
			return archiveFile.isFile();
		}
		catch (UserCanceledException userCanceledException)
		{
			return false;
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			EdtUtil.invokeLater(new Runnable()
			{
				public void run()
				{
					MessageDialogs.showError(WindowUtil.getActiveWindow(), "Download failed", "An error occurred while downloading the agent archive.\n\nThe error message was: "
							+ ex.getMessage(), 0);
				}
			});

			return false;
		}
	}

	/**
	 * Relative to the SSH login directory, because remote commands run without a cd first.
	 */
	public static final String agentDir = ".zendeno10/agent";
	static final String agentPath = agentDir + "/" + versionTag;
	/**
	 * Listing this file is how detectPlatform decides that the agent is already installed.
	 */
	private static final String jpenablePath = agentPath + "/" + "zendeno10" + "/bin/jpenable";

	private final SshSession ssh;
	private LoginSettings login = LoginSettings.NO_LOGIN;

	/**
	 * Set through setJavaHome or from the myJavaHome attribute in the listJvms output; when
	 * non-empty, runZendenoCommand exports it as INSTALL4J_JAVA_HOME.
	 */
	private String javaHome;

	/**
	 * Replaced by the configuration parsed from each successful listJvms call.
	 */
	private PerfDataInfo cliConfig = new PerfDataInfo();

	/**
	 * The same timeout applies to every expect and to readToEnd. It can be set with the
	 * zendeno.remoteAttachTimeout system property and defaults to 60.
	 */
	private static final int attachTimeout = Integer.getInteger("zendeno.remoteAttachTimeout", 60);

	public RemoteAgentDeployer(SshSession ssh)
	{
		this.ssh = ssh;
	}

	/**
	 * Returns right away when the remote agent already exists. Otherwise it rejects platforms
	 * without an agent, makes sure the archive is cached locally, then uploads, unpacks and locks
	 * down the files in a background task. Any exception from that task other than an IOException
	 * is wrapped in one.
	 */
	public void deployAgent(Window parent, final ProgressListener listener) throws IOException, UnknownPlatformException, UnsupportedPlatformException,
	 AgentDownloadException, SshException
	{
		listener.onProgress(DeployStage.CHECKING, -1, -1);
		CommonSettings platform = detectPlatform();
		// platform == null means we're using an existing agent
		if (platform != null)
		{
			// These platforms are still detected, but the caller gets an exception that names the
			// platform.
			switch (platform)
			{
				case FREEBSD_X86:
				case AIX:
				case HPUX_IA64:
				case HPUX_PARISC:
				case WINDOWS:
					throw new UnsupportedPlatformException(platform);
			}
			final File file = agentFileFor(platform);
			if (!file.isFile())
			{
				listener.onProgress(DeployStage.DOWNLOADING_AGENT, -1, -1);
				if (!downloadAgent(file, parent))
				{
					throw new AgentDownloadException();
				}
			}
			try
			{
				final long length = file.length();

				listener.onProgress(DeployStage.UPLOADING_AGENT, 0, length);
				// The SSH work runs off the event thread; the cached file length is the total used
				// for upload progress.
				EdtUtil.callInBackground(new Callable<Void>()
				{
					public Void call() throws IOException, SshException
					{
						// The results of mkdir are not checked, so directories left by an earlier
						// deploy do not stop this one.
						ssh.execute("mkdir .zendeno10");
						ssh.execute("mkdir " + agentDir);
						ssh.execute("mkdir " + agentPath);

						String remoteFilePath = agentPath + "/archive.gz";
						// Progress comes from the byte count that sshj reports for the single
						// uploaded file.
						ssh.upload(file, remoteFilePath, new TransferListener()
						{
							@Override
							public TransferListener directory(String s)
							{
								return this;
							}

							@Override
							public StreamCopier.Listener file(final String s, long l)
							{
								return new StreamCopier.Listener()
								{
									@Override
									public void reportProgress(long bytesUploaded) throws IOException
									{
										listener.onProgress(DeployStage.UPLOADING_AGENT, bytesUploaded, length);
									}
								};
							}
						});

						listener.onProgress(DeployStage.UNPACKING_AGENT, -1, -1);
						// gunzip turns archive.gz into archive, which tar unpacks inside
						// agentPath; the archive is then removed.
						ssh.execute("gunzip " + remoteFilePath).checkSuccess("could not run gunzip");
						ssh.execute("cd " + agentPath + " && tar xf archive").checkSuccess("could not untar agent");
						ssh.execute("rm " + agentPath + "/archive");
						// Removes group and other access right after unpacking; runZendenoCommand
						// opens it up only while another user runs jpenable.
						applyFilePermissions(false);
						return null;
					}
				});
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Grants (true) or removes (false) group and other read access on the agent tree, search
	 * access on its directories, and execute access on jpenable, so a user reached through su or
	 * sudo can run it from the login user's home.
	 */
	private void applyFilePermissions(boolean readable) throws IOException, SshException
	{
		// The zendeno.keepSshFileRights system property skips all chmod calls and leaves the
		// remote permissions as they are.
		if (!Boolean.getBoolean("zendeno.keepSshFileRights"))
		{
			// For example, readable=false yields commands such as "chmod og-r .zendeno10/agent".
			String flag = readable ? "+" : "-";
			ssh.execute("chmod og" + flag + "r " + agentDir);
			ssh.execute("chmod -R og" + flag + "r " + agentPath);
			ssh.execute("chmod og" + flag + "x " + agentDir);
			ssh.execute("find " + agentPath + " -type d -exec chmod og" + flag + "x {} \\;");
			ssh.execute("chmod og" + flag + "x " + jpenablePath);
		}
	}

	/**
	 * Returns null when jpenable is already installed. Otherwise it returns the platform found by
	 * matching substrings in lowercased uname output, and throws UnknownPlatformException when
	 * uname fails or nothing matches.
	 */
	private CommonSettings detectPlatform() throws IOException, UnknownPlatformException, SshException
	{
		try
		{
			CommandResult executionResult = EdtUtil.callInBackground(new Callable<CommandResult>()
			{
				public CommandResult execute() throws IOException, SshException
				{
					return ssh.execute("ls " + jpenablePath);
				}

				public CommandResult call() throws Exception
				{
					return execute();
				}
			});

			// jpenable already there? then we're done.

			if (executionResult.isSuccess() && executionResult.getOutput().contains("jpenable"))
			{
				return null;
			}

			// "uname -m -s" prints the kernel name and machine, for example "Linux aarch64"; the
			// full "uname -a" output is used only if that command fails.
			executionResult = EdtUtil.callInBackground(new Callable<CommandResult>()
			{
				public CommandResult execute() throws IOException, SshException
				{
					return ssh.execute("uname -m -s");
				}

				public CommandResult call() throws Exception
				{
					return execute();
				}
			});

			if (!executionResult.isSuccess())
			{
				executionResult = EdtUtil.callInBackground(new Callable<CommandResult>()
				{
					public CommandResult execute() throws IOException, SshException
					{
						return ssh.execute("uname -a");
					}

					public CommandResult call() throws Exception
					{
						return execute();
					}
				});
			}
			if (executionResult.isSuccess())
			{
				// The checks run in order and the first match wins. "Linux armv7l" gives
				// LINUX_ARM, "Linux ppc64le" gives LINUX_PPC, and "Linux x86_64" falls through to
				// LINUX_X86.
				String lowerUname = executionResult.getOutput().toLowerCase();
				if (lowerUname.contains("linux"))
				{
					if (lowerUname.contains("arm"))
					{
						return CommonSettings.LINUX_ARM;
					}
					else if (lowerUname.contains("ppc"))
					{
						return CommonSettings.LINUX_PPC;
					}
					else
					{
						return CommonSettings.LINUX_X86;
					}
				}
				else if (lowerUname.contains("cygwin"))
				{
					return CommonSettings.WINDOWS;
				}
				else if (lowerUname.contains("aix"))
				{
					return CommonSettings.AIX;
				}
				else if (lowerUname.contains("hp-ux"))
				{
					if (lowerUname.contains("ia64"))
					{
						return CommonSettings.HPUX_IA64;
					}
					else
					{
						return CommonSettings.HPUX_PARISC;
					}
				}
				else if (lowerUname.contains("freebsd"))
				{
					return CommonSettings.FREEBSD_X86;
				}
				else if (lowerUname.contains("darwin"))
				{
					return CommonSettings.MACOS;
				}
				else if (lowerUname.contains("solaris") || lowerUname.contains("sunos"))
				{
					// "SunOS i86pc" contains "86" and gives SOLARIS_X86; any other Solaris machine
					// is taken to be SPARC.
					if (lowerUname.contains("86"))
					{
						return CommonSettings.SOLARIS_X86;
					}
					else
					{
						return CommonSettings.SOLARIS_SPARC;
					}
				}
			}
		}
		catch (IOException | SshException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		throw new UnknownPlatformException();
	}

	/**
	 * Runs jpenable with the given arguments and returns its exit status and output. With
	 * EscalationMode.NONE it runs directly as the SSH user. Otherwise it opens up the file
	 * permissions, runs jpenable through sudo or su using an absolute path, and closes them again.
	 */
	private CommandResult runZendenoCommand(final String arguments) throws Exception
	{
		final String prefix;
		if (javaHome != null && javaHome.length() > 0)
		{

			// Only the environment of this command gets the variable; for su it ends up inside the
			// quoted -c string.
			prefix = "INSTALL4J_JAVA_HOME=\"" + javaHome + "\" ";
		}
		else
		{
			prefix = "";
		}
		if (login.getMode() == EscalationMode.NONE)
		{
			return EdtUtil.callInBackground(new Callable<CommandResult>()
			{
				public CommandResult execute() throws IOException, SshException
				{
					return ssh.execute(prefix + jpenablePath + " " + arguments);
				}

				public CommandResult call() throws Exception
				{
					return execute();
				}
			});
		}
		else
		{
			return EdtUtil.callInBackground(new Callable<CommandResult>()
			{
				public CommandResult execute() throws IOException, PasswordRejectedException, SuAccessDeniedException, SshException
				{
					// The login directory is needed because su - and sudo -H change the home
					// directory of the target user, so the relative jpenablePath would no longer
					// resolve.
					CommandResult result = ssh.execute("pwd");

					result.checkSuccess("could not execute pwd");
					// Line breaks are turned into spaces and trimmed, leaving a single path line.
					String pwd = result.getOutput().replace('\r', ' ').replace('\n', ' ').trim();
					applyFilePermissions(true);
					try
					{
						switch (login.getMode())
						{
						case SUDO:
							// "-p Password:" fixes the sudo prompt text so that runRemoteCommand
							// can recognise it.
							return runRemoteCommand("sudo -u " + login.getUser() + " -H" + " -p Password: " + prefix + "\"" + pwd + "/" + jpenablePath + "\" "
									+ arguments);
						case SU:
							return runRemoteCommand("su - " + login.getUser() + " -c '" + prefix + "\"" + pwd + "/" + jpenablePath + "\" " + arguments + "'");
						}
					}
					finally
					{
						// Permissions are locked down again even when the command fails; an error
						// at this point is ignored so it cannot hide the first exception.
						try
						{
							applyFilePermissions(false);
						}
						catch (Throwable ignore)
						{
						}
					}
					// Reached only for a mode other than SU or SUDO, which this branch never
					// receives.
					return null;
				}

				public CommandResult call() throws Exception
				{
					return execute();
				}
			});
		}
	}

	/**
	 * Runs a su or sudo command interactively: it answers one password prompt with the label from
	 * the login settings, then collects the XML that jpenable prints. A second prompt means the
	 * password was rejected. Timeouts and early end of stream become IOExceptions.
	 */
	private CommandResult runRemoteCommand(String remoteCommand) throws IOException, PasswordRejectedException, SuAccessDeniedException, SshException
	{
		try (Session.Command executingCommand = ssh.startCommand(remoteCommand))
		{
			// Standard error is drained on its own thread so that a full error pipe cannot stall
			// the command while standard output is read.
			ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
			new StreamCopyThread(executingCommand.getErrorStream(), null,
					new PrintStream(errorOutput, true, "UTF-8")).start();

			PromptChannel promptChannel = new PromptChannel(executingCommand.getInputStream(), executingCommand.getOutputStream());
			String xmlOutput;
			try
			{
				// expect returns the index of the first pattern seen, so 0 means a password prompt
				// came before any XML.
				if (promptChannel.expect(attachTimeout, "Password:", "<?xml") == 0)
				{
					promptChannel.send(login.label + "\n");
					// check password correctness
					try
					{
						if (promptChannel.expect(attachTimeout, "Password:", "<?xml") == 0)
						{
							// Hanging up ends the su or sudo process, which would otherwise keep
							// waiting for another password.
							executingCommand.signal(Signal.HUP);
							throw new PasswordRejectedException();
						}
					}
					catch (PromptEofException ignore)
					{
						// An early end of stream after the password was sent can mean su failed;
						// exit status 1 becomes the more specific exception.
						checkSuExitStatus(executingCommand);
						throw new IOException("eof while waiting for password");
					}
				}
				promptChannel.readToEnd(attachTimeout);
				// The output is rebuilt as "<?xml" followed by the buffered bytes decoded as
				// UTF-8.
				xmlOutput = "<?xml" + reencodeUtf8(promptChannel.buffer);

			}
			catch (PromptTimeoutException e)
			{
				throw new IOException("timeout");
			}
			catch (PromptEofException e)
			{
				throw new IOException("eof while waiting for password");
			}
			executingCommand.join(attachTimeout, TimeUnit.SECONDS);
			executingCommand.close();
			// The exit status is read only after the command has ended and is closed, so the
			// status check sees the final value.
			checkSuExitStatus(executingCommand);
			return new CommandResult(executingCommand.getExitStatus(), xmlOutput, errorOutput.toString("UTF-8"));
		}
	}

	/**
	 * Maps exit status 1 under su to a login error; sudo and a direct run never reach it.
	 */
	private void checkSuExitStatus(Session.Command executingCommand) throws SuAccessDeniedException, PasswordRejectedException
	{
		// su reports a failed login with exit status 1
		if (login.getMode() == EscalationMode.SU && Integer.valueOf(1).equals(executingCommand.getExitStatus()))
		{
			if (login.isRoot())
			{
				throw new PasswordRejectedException();
			}
			else
			{
				throw new SuAccessDeniedException();
			}
		}
	}

	/**
	 * Runs jpenable with --attach-list and parses its XML. The root element becomes the new
	 * cliConfig and can supply a Java home for later commands, and each child element becomes a
	 * JvmProcess. Parse errors print the raw output to stderr and are wrapped in an IOException.
	 */
	public List<JvmProcess> listJvms() throws IOException, PasswordRejectedException, SuAccessDeniedException, UnsupportedVersionException
	{
		List<JvmProcess> result = new ArrayList<JvmProcess>();
		String output = null;
		try
		{
			CommandResult executionResult = runZendenoCommand("--attach-list");
			// The version check comes before the general success check so that exit status 83
			// gives UnsupportedVersionException rather than a plain failure.
			checkExitStatus(executionResult);
			executionResult.checkSuccess("Could not list JVMs.");

			output = executionResult.getOutput();

			// A DOM parser is needed because PerfDataInfo and JvmProcess are built from
			// org.w3c.dom elements.
			DocumentBuilder builder = newDocumentBuilder2();
			// external entities in the remote output are not resolved
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource is = new InputSource(new StringReader(output));
			Document doc = builder.parse(is);
			Element jvDescrNodeList = doc.getDocumentElement();
			cliConfig = new PerfDataInfo(jvDescrNodeList);

			// A missing or empty attribute leaves the Java home already set unchanged.
			String javaHome = jvDescrNodeList.getAttribute("myJavaHome");
			if (javaHome != null && !javaHome.isEmpty())
			{
				this.javaHome = javaHome;
			}
			NodeList childNodes = jvDescrNodeList.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node toolInfoNode = childNodes.item(i);
				if (toolInfoNode instanceof Element)
				{
					final JvmProcess jvmProcess = new JvmProcess((Element) toolInfoNode);
					// Only processes for which matchesAttachFilter(false) returns false are
					// listed.
					if (!jvmProcess.matchesAttachFilter(false))
					{
						result.add(jvmProcess);
					}
				}
			}
		}
		catch (IOException | PasswordRejectedException | SuAccessDeniedException | UnsupportedVersionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (output != null)
			{
				System.err.println(output);
			}
			throw new IOException(e);
		}
		return result;
	}

	/**
	 * Asks jpenable to attach to the JVM with the given id and returns the port from the port
	 * attribute of the XML root. A missing attribute gives 0, and an error or vmFound flag is
	 * turned into an exception first.
	 */
	public int attachAndGetPort(final JvmProcess jvm) throws IOException, PasswordRejectedException,
	 SuAccessDeniedException,
	 UnsupportedVersionException, RemoteException2, VmNotFoundException
	{
		try
		{
			CommandResult executionResult = runZendenoCommand(" --attach-ui=" + jvm.getId());
			checkExitStatus(executionResult);
			executionResult.checkSuccess("attach failed");
			SAXBuilder builder = new SAXBuilder();
			// external entities in the remote output are not resolved
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			org.jdom2.Document xmlDocument = builder.build(new StringReader(executionResult.getOutput()));
			org.jdom2.Element root = xmlDocument.getRootElement();
			checkErrorElement(root);
			String port = root.getAttributeValue("port", "0");
			return Integer.parseInt(port);
		}
		catch (IOException | PasswordRejectedException | SuAccessDeniedException | UnsupportedVersionException | RemoteException2 | VmNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Runs a remote heap dump of the JVM, downloads the HPROF file named in the reply to localFile
	 * while reporting byte progress, then deletes the remote file. If the download throws, the rm
	 * step is skipped and the remote file stays.
	 */
	public void dumpHeap(final JvmProcess jvm, File localFile, boolean segments, final ProgressListener listener) throws IOException, PasswordRejectedException,
	 UnsupportedVersionException, RemoteException2, VmNotFoundException
	{
		try
		{
			listener.onProgress(DeployStage.DUMPING_HEAP, -1, -1);
			// segments adds --attach-hprof-all; the SSH login name is passed as
			// --attach-hprof-user.
			CommandResult executionResult = runZendenoCommand(" --attach-hprof-ui=" + jvm.getId() + (segments ? " --attach-hprof-all" : "") + " --attach-hprof-user=" + ssh
					.getUserName());
			checkExitStatus(executionResult);
			executionResult.checkSuccess("hprof dump failed");
			SAXBuilder builder = new SAXBuilder();
			// external entities in the remote output are not resolved
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			org.jdom2.Document xmlDocument = builder.build(new StringReader(executionResult.getOutput()));
			org.jdom2.Element root = xmlDocument.getRootElement();
			checkErrorElement(root);
			final String remoteFileName = root.getAttributeValue("fileName", "");
			// A missing fileLength gives -1, which passes the empty-file check and is used as an
			// unknown total for progress.
			final long remoteFileLength = Long.parseLong(root.getAttributeValue("fileLength", "-1"));
			if (remoteFileName.length() == 0)
			{
				throw new IOException("remote file name is empty");
			}

			if (remoteFileLength == 0)
			{
				throw new IOException("remote file is empty");
			}

			listener.onProgress(DeployStage.DOWNLOADING_HPROF, 0, remoteFileLength);
			ssh.download(remoteFileName, localFile, new TransferListener()
			{
				@Override
				public TransferListener directory(String s)
				{
					return this;
				}

				@Override
				public StreamCopier.Listener file(final String s, long l)
				{
					return new StreamCopier.Listener()
					{
						@Override
						public void reportProgress(long bytesUploaded) throws IOException
						{
							listener.onProgress(DeployStage.DOWNLOADING_HPROF, bytesUploaded, remoteFileLength);
						}
					};
				}
			});

			ssh.execute("rm \"" + remoteFileName + "\"");
		}
		catch (IOException | PasswordRejectedException | UnsupportedVersionException | RemoteException2 | VmNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * An exceptionClass attribute takes precedence. Otherwise the vmFound attribute must be
	 * exactly "true" (in any case); a missing one counts as false and throws VmNotFoundException.
	 */
	public void checkErrorElement(org.jdom2.Element root) throws RemoteException2, VmNotFoundException
	{
		String exceptionClass = root.getAttributeValue("exceptionClass", (String) null);
		String exceptionMessage = root.getAttributeValue("exceptionMessage", (String) null);
		String userName = root.getAttributeValue("userName", (String) null);
		final boolean vmFound = Boolean.parseBoolean(root.getAttributeValue("vmFound", Boolean.FALSE.toString()));
		if (exceptionClass != null)
		{
			throw new RemoteException2(exceptionClass, exceptionMessage, userName);
		}
		else if (!vmFound)
		{
			throw new VmNotFoundException();
		}
	}

	public void setJavaHome(String javaHome)
	{
		this.javaHome = javaHome;
	}

	public void setLogin(LoginSettings login)
	{
		this.login = login;
	}

	public LoginSettings getLogin()
	{
		return login;
	}

	public PerfDataInfo getCliConfig()
	{
		return cliConfig;
	}

	public void close()
	{
		ssh.close();
	}

	/**
	 * Checks only for 83; any other status is left to CommandResult.checkSuccess.
	 */
	private static void checkExitStatus(CommandResult executionResult) throws UnsupportedVersionException
	{
		// exit status 83 signals an unsupported version
		if (Integer.valueOf(83).equals(executionResult.getExitStatus()))
		{
			throw new UnsupportedVersionException();
		}
	}

	// the channel stores each received byte as a char; decode them as UTF-8
	private static String reencodeUtf8(String s)
	{
		// Each char is cut to its low byte, so a two-byte UTF-8 sequence that arrived as two chars
		// comes out as one char.
		char[] cs = s.toCharArray();
		byte[] bs = new byte[cs.length];
		for (int i = 0; i < cs.length; i++)
		{
			bs[i] = (byte) cs[i];
		}
		Charset utf8 = Charset.forName("UTF-8");
		return new String(bs, utf8);
	}

	/**
	 * Tries the JDK's internal Xerces factory by class name first. Any Throwable from that
	 * attempt, including one caused by an inaccessible class, falls back to the default factory
	 * lookup.
	 */
	public static DocumentBuilder newDocumentBuilder2() throws ParserConfigurationException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
			return factory.newDocumentBuilder();
		}
		catch (Throwable ignore)
		{
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
