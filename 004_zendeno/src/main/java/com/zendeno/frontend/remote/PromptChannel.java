package com.zendeno.frontend.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Talks to an interactive remote command: waits for one of several texts in its output, such as a
 * password prompt, and answers it. Each received byte is kept as one char.
 */
public class PromptChannel
{
	public static class PromptEofException extends Exception
	{
	}

	public static class PromptTimeoutException extends Exception
	{
	}

	/**
	 * What was received after the last text that expect matched.
	 */
	String buffer = "";

	private final OutputStream out;
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

	public PromptChannel(final InputStream in, OutputStream out)
	{
		this.out = out;
		Thread reader = new Thread("prompt channel")
		{
			@Override
			public void run()
			{
				int b = -1;
				do
				{
					try
					{
						b = in.read();
					}
					catch (IOException e)
					{
						b = -1;
					}
					received.add(b);
				} while (b >= 0);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @return the index of the text that arrived first
	 */
	public int expect(int timeoutSeconds, String... texts) throws PromptTimeoutException, PromptEofException
	{
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
		StringBuilder text = new StringBuilder(buffer);
		while (true)
		{
			for (int i = 0; i < texts.length; i++)
			{
				int index = text.indexOf(texts[i]);
				if (index >= 0)
				{
					buffer = text.substring(index + texts[i].length());
					return i;
				}
			}
			int b;
			try
			{
				b = next(end);
			}
			catch (PromptTimeoutException e)
			{
				buffer = text.toString();
				throw e;
			}
			if (b < 0)
			{
				buffer = text.toString();
				throw new PromptEofException();
			}
			text.append((char) b);
		}
	}

	/**
	 * Adds everything up to the end of the output to the buffer.
	 */
	public void readToEnd(int timeoutSeconds) throws PromptTimeoutException
	{
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
		StringBuilder text = new StringBuilder(buffer);
		try
		{
			for (int b = next(end); b >= 0; b = next(end))
			{
				text.append((char) b);
			}
		}
		finally
		{
			buffer = text.toString();
		}
	}

	public void send(String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private int next(long end) throws PromptTimeoutException
	{
		try
		{
			Integer b = received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (b == null)
			{
				throw new PromptTimeoutException();
			}
			if (b < 0)
			{
				// the end stays for later calls
				received.add(b);
			}
			return b;
		}
		catch (InterruptedException e)
		{
			throw new PromptTimeoutException();
		}
	}
}
