package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command and captures its standard output and error; a command still running past the
 * timeout is killed.
 */
public class SafeExec {

  private final String charset;
  /**
   * Ten seconds unless setTimeOutInMs changes it.
   */
  private int timeOutInMs = 10000;
  private File workDir;

  public SafeExec(String charset) {
    this.charset = charset;
  }

  public SafeExec setTimeOutInMs(int timeOutInMs) {
    this.timeOutInMs = timeOutInMs;
    return this;
  }

  /** A null folder runs the command in the current working directory. */
  public SafeExec setWorkDir(File workDir) {
    this.workDir = workDir;
    return this;
  }

  public ExecResult exec(String... command) throws IOException {
    Process process = new ProcessBuilder(command).directory(workDir).start();
    // Closing stdin gives the command end of input at once, so it never waits for input from us.
    process.getOutputStream().close();
    // Both streams are drained on other threads so a full pipe cannot stall the process before
    // waitFor returns.
    CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
    CompletableFuture<String> errorOutput = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
    try {
      if (!process.waitFor(timeOutInMs, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new IOException("Timed out after " + timeOutInMs + " ms: " + String.join(" ", command));
      }
      // The process has exited here, so exitValue cannot throw; each get waits until its stream
      // reaches end.
      return new ExecResult(process.exitValue(), output.get(), errorOutput.get());
    } catch (InterruptedException e) {
      process.destroyForcibly();
      // Restores the interrupt flag so callers still see the interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted: " + String.join(" ", command), e);
    } catch (ExecutionException e) {
      // The cause is the UncheckedIOException thrown by read.
      throw new IOException(e.getCause());
    }
  }

  private String read(InputStream in) {
    try (InputStream stream = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      stream.transferTo(bytes);
      // Uses the constructor's charset name; an unknown name throws UnsupportedEncodingException.
      return bytes.toString(charset);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;

    ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }
}
