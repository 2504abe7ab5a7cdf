/*
 * Copies every file of an encrypted filespace directory into a plain directory, decrypting on the
 * way. run parses options and three positional arguments (source, target, key file) and loads the
 * JSON key with Gson. It then builds a file-system driver for the source, wraps it with the key,
 * optionally validates it, and walks the source tree recursively, copying each file from a source
 * read into a destination writeOpen. Drivers live in static fields shared with the walk's lambda.
 * The value run returns becomes the exit code: 0 only when the walk finished without error, and 1
 * for usage, setup errors or a stopped copy.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.util.IoUtil;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;

/**
 * Command line tool that decrypts the files of a backed up encrypted filespace directory into another directory.
 */
public class FilespaceDecrypt {
	
  /**
   * Any Throwable escaping run, including I/O failures during setup, is printed and gives exit
   * code 1.
   */
  public static void main(String[] args) {
    try {
      SecurityUtil.setupProviders();
      int result = run(args);
      System.exit(result);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
	
  /**
   * Returns the exit code instead of exiting, so main decides how the process ends.
   */
  public static int run(String[] args) throws Throwable {
    
    Options options = new Options();       
    options.addOption("h", "help", false,
        "Shows usage");
    options.addOption("n", "no-check-src", false,
        "Don't check that the source filespace contains a marker or that the key is correct");
    options.addOption("N", "no-check-dest", false,
        "Don't check that the destination is not a filespace");
    options.addOption("d", "dir", true,
        "Only decode a specific directory or file.  Path is specified relative to the root folder.  Use '/' to separate directories");
    options.addOption("o", "overwrite", false,
        "Overwrite files in the destination folder if they already exist");

    CommandLine cmd;
    
    try {
      CommandLineParser parser = new DefaultParser();
      cmd = parser.parse(options, args);
      // Help prints usage and returns exit code 1, the same as any usage error.
      if (cmd.hasOption('h')) {
        return printUsage(options);
      }
    } catch (IllegalArgumentException | ParseException e) {
      System.out.println("Invalid options: " + e.getMessage());
      return printUsage(options);
    }
    
    // Exactly three positional arguments are required, and any other count prints usage.
    if (cmd.getArgs().length != 3) {
      return printUsage(options);
    }
    
    File sourceDir = new File(cmd.getArgs()[0]);
    File targetDir = new File(cmd.getArgs()[1]);
    File keyFile   = new File(cmd.getArgs()[2]);
    
    if (!keyFile.isFile()) {
      return printError("Key file " + keyFile + " does not exist");
    }
    
    String keyText = IoUtil.readUtf8File(keyFile);
    FileSpaceEncryptionKey key = 
        new Gson().fromJson(keyText, FileSpaceEncryptionKey.class);
    
    // A key file that parses but lacks the key type or data is rejected here, before any directory
    // is touched. Malformed JSON instead throws from fromJson and ends in main with exit code 1.
    if (key == null || key.getKeyType() == null || key.getKeyData() == null) {
      return printError("Key file " + keyFile + " does not contain a valid key");
    }
    
    if (!sourceDir.isDirectory()) {
      return printError("Directory " + sourceDir + " does not exist");
    }
    
    // Only the target folder itself is created, so a missing parent makes createDirectory throw.
    if (!targetDir.isDirectory()) {
      Files.createDirectory(targetDir.toPath());
    }
    
    // A "_PSS_filesystem" entry in the target means it looks like a live filespace, so extracting
    // into it is refused unless -N is given.
    if (!cmd.hasOption('N') && new File(targetDir, "_PSS_filesystem").exists()) {
      return printError("Directory " + targetDir + " appears to be a filespace.  You must not extract files into live filespace");
    }
    
    sourceDriver = new FileStoreFileSystemDriver(sourceDir, null, 4096, true);
    
    // The plain source driver may be replaced by a wrapper built from the key, and from here on
    // init, validation and reads go through whichever driver came back.
    sourceDriver = FileStoreDriverFactoryImpl.createEncryptedDriverIfRequired(sourceDriver, key, Optional.empty());
    
    sourceDriver.init();
    
    destDriver = new FileStoreFileSystemDriver(targetDir, null, 4096, true);
    destDriver.init();
    
    // Unless -n is set, the source is validated first. A wrong key gets its own message, and other
    // failures print the validator's text.
    if (!cmd.hasOption('n')) {
      ValidationResult srcValidate = FileStoreValidator.validateDriver(sourceDriver, FileStoreValidator.ANY_BASESTATION, false, false, false);
      if (!srcValidate.isSuccess()) {
        System.err.println("Could not read from " + sourceDir);
        if (srcValidate.getResult() == ValidationResult.Result.ERR_WRONG_KEY) {
          return printError(sourceDir + " was not encrypted with this key");
        } else {
          return printError(srcValidate.getResultMessage());
        }
      }
    }
    
    String dir = "";
    if (cmd.hasOption('d')) {
      dir = cmd.getOptionValue('d');
    }
    
    AtomicBoolean error = new AtomicBoolean(false);
    AtomicInteger count = new AtomicInteger();
    Stopwatch sw = Stopwatch.createStarted();
    
    System.out.println("Scanning folder " + sourceDir);
    
    // With -d, both the walk and the file objects start at that relative directory, and without it
    // the empty string walks the whole source.
    FileStoreDir rootDir = new FileStoreDir(null, dir);
    sourceDriver.walkTree(
      name -> rootDir.file(name),
      dir,
      true,
      null,
      file -> {
        // A trailing "/" is dropped from names before use, and the "_PSS_filesystem" entry is
        // skipped so it is not copied into the output.
        String filename = file.name;
        if (filename.endsWith("/")) {
          filename = filename.substring(0, filename.length()-1);
        }
        if ("_PSS_filesystem".equals(filename)) {
          return true;
        }
        System.out.println("Decrypting file " + filename);
        try {
          // An existing destination file stops the whole walk unless -o is given. Returning false
          // ends walkTree, and the error flag makes run return 1.
          if (destDriver.fileExists(filename)) {
            if (!cmd.hasOption('o')) {
              System.out.println("File " + filename + " already exists in the destination folder");
              System.out.println("Decryption stopped.");
              error.set(true);
              return false;
            }
          }
          // Both streams close at the end of the block, the input before the output.
          try(OutputStream os = destDriver.writeOpen(filename, false);
              InputStream is = sourceDriver.read(filename, 0L, null, false)) {
            IoUtil.copyInputStreamToOutputStream(is, os, 4096);
          }
        } catch (IOException e) {
          // Any read or write failure stops the walk instead of skipping the file, so later files
          // are not copied.
          error.set(true);
          e.printStackTrace();
          System.out.println("Decryption stopped.");
          return false;
        }
        count.incrementAndGet();
        return true;
      });
    
    // Example: 12 files in 2500 ms print "12 files decrypted in 2.50 secs", and the count includes
    // only files actually copied.
    System.out.println(String.format("%s files decrypted in %.2f secs", count.get(), sw.elapsed(TimeUnit.MILLISECONDS)/1000.0));
    return error.get() ? 1 : 0;
  }
  
  private static int printError(String message) {
    System.out.println(message);
    return 1;
  }

  private static int printUsage(Options options) {    
    TextHelpAppendable style = new TextHelpAppendable(System.out);
    style.setMaxWidth(100);
    HelpFormatter usage = HelpFormatter.builder().setHelpAppendable(style).get();
    try {
      usage.printHelp(
          "filespace-decrypt [options] <encrypted-directory> <output-directory> <keyfile>\n" + 
          "\n" + 
          "Decrypt files from a backed up filespace directory into another directory.\n" +
          "Do not run this tool again live filespaces.\n" + 
          "\n" +
          "encrypted-directory is a path to an encrypted filespace directory.\n" +
          "output-directory is a path to an empty directory which will receive decrypted files.\n" + 
          "keyfile is a path to the key file for the filespace downloaded from the filespace settings page.\n" + 
          "\n",
          null, options, null, false);
    } catch (IOException e) {
      System.out.println("Failed to print Filespace Decrypt Help");
      e.printStackTrace();
    }
    return 1;
  }

  /**
   * Held in static fields because sourceDriver is reassigned after creation, and the walk's lambda
   * can only capture local variables that never change.
   */
  static FileStoreDriver sourceDriver;
  static FileStoreDriver destDriver;
    
  public static class UserException extends Exception {
    private static final long serialVersionUID = 3544216574517061081L;
    public UserException(String message) {
      super(message);
    }
  }
}
