package com.zendeno.frontend.remote;

import com.zendeno.config.ssh.SshSettings;
import com.zendeno.frontend.ssh.SshTunnel;
import com.zendeno.frontend.ssh.SshUserInteraction;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.common.SecurityUtils;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

/**
 * An SSH login to the machine of the settings, made on first use: runs commands there and copies
 * files to and from it by scp.
 */
public class SshSession
{
	/**
	 * An error of the SSH connection itself, such as a refused login.
	 */
	public static class SshException extends Exception
	{
		public SshException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * The end of a remote command: its exit status and what it printed.
	 */
	public static class CommandResult
	{
		private final Integer exitStatus;
		private final String output;
		private final String error;

		public CommandResult(Integer exitStatus, String output, String error)
		{
			this.exitStatus = exitStatus;
			this.output = output;
			this.error = error;
		}

		public boolean isSuccess()
		{
			return Integer.valueOf(0).equals(exitStatus);
		}

		public Integer getExitStatus()
		{
			return exitStatus;
		}

		public String getOutput()
		{
			return output;
		}

		public void checkSuccess(String message) throws IOException
		{
			if (!isSuccess())
			{
				throw new IOException(message + " (exit status " + exitStatus + "): " + error);
			}
		}
	}

	protected final SshSettings settings;
	private final SocketFactory socketFactory;
	private final SshUserInteraction interaction;
	private SSHClient client;

	/**
	 * @param socketFactory how the SSH server is reached, for example through a proxy; null for a
	 *            direct connection
	 */
	public SshSession(SshSettings settings, SocketFactory socketFactory, SshUserInteraction interaction)
	{
		this.settings = settings;
		this.socketFactory = socketFactory;
		this.interaction = interaction;
	}

	/**
	 * Connects and logs in on the first call. A settings without a password asks the user for one.
	 * The server's key must be the one stored for its host in the user's known hosts file; a host
	 * not stored there yet is stored once the user accepts its key, and a different key is refused.
	 */
	protected synchronized SSHClient getClient() throws IOException, SshException
	{
		if (client == null || !client.isConnected())
		{
			String password = settings.getPassword();
			if (password == null || password.isEmpty())
			{
				password = interaction.askPassword(settings.getUser() + "@" + settings.getHost());
				if (password == null)
				{
					throw new SshTunnel.CancelledException();
				}
			}
			SSHClient newClient = new SSHClient();
			if (socketFactory != null)
			{
				newClient.setSocketFactory(socketFactory);
			}
			newClient.addHostKeyVerifier(new OpenSSHKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"))
			{
				@Override
				protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key)
				{
					if (!interaction.acceptHostKey(hostname, KeyType.fromKey(key).toString(), SecurityUtils.getFingerprint(key)))
					{
						return false;
					}
					try
					{
						HostEntry entry = new HostEntry(null, hostname, KeyType.fromKey(key), key);
						entries().add(entry);
						khFile.getParentFile().mkdirs();
						write(entry);
					}
					catch (IOException ignore)
					{
					}
					return true;
				}
			});
			try
			{
				newClient.connect(settings.getHost(), settings.getPort());
				newClient.authPassword(settings.getUser(), password);
			}
			catch (SSHException e)
			{
				newClient.close();
				throw new SshException(e.getMessage(), e);
			}
			client = newClient;
		}
		return client;
	}

	public CommandResult execute(String command) throws IOException, SshException
	{
		try (Session.Command executingCommand = startCommand(command))
		{
			final String[] errorHolder = { "" };
			Thread errorReader = new Thread(() -> {
				try
				{
					errorHolder[0] = IOUtils.readFully(executingCommand.getErrorStream()).toString(StandardCharsets.UTF_8);
				}
				catch (IOException ignore)
				{
				}
			});
			errorReader.start();
			String output = IOUtils.readFully(executingCommand.getInputStream()).toString(StandardCharsets.UTF_8);
			try
			{
				errorReader.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e.getMessage());
			}
			String error = errorHolder[0];
			executingCommand.join();
			return new CommandResult(executingCommand.getExitStatus(), output, error);
		}
	}

	/**
	 * @return the running command; closing it ends its session
	 */
	public Session.Command startCommand(String command) throws IOException, SshException
	{
		return getClient().startSession().exec(command);
	}

	public void upload(File file, String remotePath, TransferListener listener) throws IOException, SshException
	{
		SCPFileTransfer transfer = getClient().newSCPFileTransfer();
		transfer.setTransferListener(listener);
		transfer.upload(new FileSystemFile(file), remotePath);
	}

	public void download(String remotePath, File file, TransferListener listener) throws IOException, SshException
	{
		SCPFileTransfer transfer = getClient().newSCPFileTransfer();
		transfer.setTransferListener(listener);
		transfer.download(remotePath, new FileSystemFile(file));
	}

	public String getUserName()
	{
		return settings.getUser();
	}

	public synchronized void close()
	{
		if (client != null)
		{
			try
			{
				client.close();
			}
			catch (IOException ignore)
			{
			}
			client = null;
		}
	}
}
