package grem.proxioff;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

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
		final long timeout = timeoutMs.readInt();
		Thread watchdog = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(timeout);
					process.destroy();
				} catch (InterruptedException e) {
				}
			}
		});
		watchdog.start();
		try {
			sendLog(command.readString());
			OutputStreamWriter in = new OutputStreamWriter(process.getOutputStream());
			in.write(command.readString() + "\nexit\n");
			in.flush();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = out.readLine()) != null) {
				onOutput(line);
			}
			process.waitFor();
		} catch (Exception e) {
			IntLog.add("[Shell]: " + IntLog.getFirstExceptionShortInfo(e));
		}
		watchdog.interrupt();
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
