package grem.proxioff;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs one command in a shell program (su, sh, ...) on the calling thread. The shell is ended when
 * the timeout runs out. By default the command and the output go to IntLog; the callbacks are
 * there to be overridden.
 */
public class Shell extends ICBase {
	protected Context mCont;

	@Override
	public void init() {
		mCont = getContext();
	}

	public void run(Memory shell, Memory timeoutMs, Memory command) {
		final Process process;
		try {
			process = Runtime.getRuntime().exec(shell.readString());
		} catch (Exception e) {
			IntLog.add("[Shell]: can`t start " + shell.readString() + ": " + IntLog.getFirstExceptionShortInfo(e));
			onShellOpenError();
			onClose();
			return;
		}
		onShellOpen();
		// The output is read on a helper thread and taken here until the timeout, so a command
		// whose children keep the output open (e.g. "sleep 30") cannot hold this thread past it.
		final long deadline = System.currentTimeMillis() + timeoutMs.readInt();
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final String end = new String();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = out.readLine()) != null) {
						lines.add(line);
					}
				} catch (Exception e) {
				}
				lines.add(end);
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			sendLog(command.readString());
			OutputStreamWriter in = new OutputStreamWriter(process.getOutputStream());
			in.write(command.readString() + "\nexit\n");
			in.flush();
			String line;
			while ((line = lines.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null
					&& line != end) {
				onOutput(line);
			}
		} catch (Exception e) {
			IntLog.add("[Shell]: " + IntLog.getFirstExceptionShortInfo(e));
		}
		process.destroy();
		onShellClose();
		onClose();
	}

	public void sendLog(String command) {
		IntLog.add("[Shell]: " + command);
	}

	public void onOutput(String outStr) {
		IntLog.add("[Shell]> " + outStr);
	}

	public void onShellOpen() {
	}

	public void onShellOpenError() {
	}

	public void onShellClose() {
	}

	public void onClose() {
	}
}
