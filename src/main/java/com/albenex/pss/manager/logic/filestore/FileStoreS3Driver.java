/*
 * Stores and reads files as objects in one S3 bucket, and mkS3Name turns every caller-given name
 * into an object key by prefixing the configured path in the bucket. Reads go straight to
 * getObject. Writes either buffer into a local temp file through writeOpen and upload it when the
 * stream closes, or upload an existing file through writeFile, and both paths end in
 * doUploadFileToS3 and the transfer manager. Listings page through results with a marker. SDK
 * failures are rethrown as IOExceptions that carry the SDK exception as their cause, which
 * getExceptionMeaning later inspects to classify the error.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.AwsHelper;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.OutputStreamWithCommitControl;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkInterruptedException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

public class FileStoreS3Driver implements FileStoreDriver {
  
  private static final Log LOG = Log.makeLog();
  
  /**
   * Interrupted deletions are retried this many times after the first attempt, so delete makes at
   * most four attempts in all.
   */
  private static final int DELETION_INTERRUPT_MAX_RETRIES = 3;
  
  private final FileStoreAsyncErrorListener asyncErrorListener;
  private final S3TransferManager transferManager;
  private final S3ClientWrapper s3;
  private final FileStoreTempDir tmpDir;
  private final ScheduledExecutorService executor;
  private final S3RequestFactory s3requestFactory;
  private final S3ConnectionParams params;
  /**
   * Returned as is by getWriteBufferSize.
   */
  private final int writeBufferSize;
  /**
   * Returned as is by fileCopyVerificationRequired.
   */
  private final boolean verifyFileCopy;
  private final AwsHelper awsHelper;
    
  public FileStoreS3Driver(FileStoreTempDir tmpDir, 
                           FileStoreAsyncErrorListener asyncErrorListener,
                           S3RequestFactory s3requestFactory,
                           ScheduledExecutorService executor,
                           int writeBufferSize,
                           S3ClientWrapper client,
                           S3ConnectionParams s3ConnectionParams,
                           S3TransferManager transferManager,
                           boolean verifyFileCopy,
                           AwsHelper awsHelper) {
    this.asyncErrorListener = asyncErrorListener;
    this.tmpDir = tmpDir;
    this.executor = executor;
    this.s3requestFactory = s3requestFactory;
    this.writeBufferSize = writeBufferSize;
    this.params = s3ConnectionParams;
    this.s3 = client;
    this.transferManager = transferManager;
    this.verifyFileCopy = verifyFileCopy;
    this.awsHelper = awsHelper;
  }
  
  @Override
  public String toString() {
    return "S3 " + params.bucketName + "/" + params.pathInBucket;
  }
  
  @Override
  public void dispose() {
    //NO-OP
  }
  
  @Override
  public void close() {
    //NO-OP
  }

  /**
   * Probes the object with a HEAD request. A NoSuchKeyException means the key is absent and gives
   * false, while any other SDK failure, such as access denied, becomes an IOException instead of
   * being read as "missing". The NoSuchKeyException catch must stay before the SdkException one
   * because it is a subclass.
   */
  @Override
  public boolean fileExists(String name) throws IOException {
    try {     
      s3.headObject(awsHelper.headObjectRequest(params.bucketName, mkS3Name(name)));
      return true;
    } catch (NoSuchKeyException e) {
      //HEAD on a file that doesn't exist
      return false;
    } catch (SdkException e) {
      throw new IOException("Failed to check if object " + name + " exists: " + getMessage(e), e);
    }
  }
  
  /**
   * Lists keys under the root prefix page by page and hands each one to the visitor with the root
   * prefix cut off. A false from the visitor ends the walk at once, without fetching further
   * pages.
   */
  @Override
  public <T extends FileStoreFile> void walkTree(
    //Creates a file object from a name relative to the walked directory
      Function<String,T> createFile,
    //Directory name to walk
      String rootName,
    //true for recursive walk, false for flat walk
      boolean includeSubDirectories,
    //Limit to files with this prefix (after relative root). If null there is no limit.
      String fileNamePrefix,
    //Visitor to pass resulting files to
      FileStoreFileVisitor<T> visitor) throws IOException {
    
    // The root prefix gets a trailing "/" only when rootName is non-empty, so walking the store
    // root lists everything under the bucket path. Example: path "data/" and rootName "logs" give
    // "data/logs/", while an empty rootName gives "data/".
    String s3prefix = mkS3Name(rootName);
    if (!StringUtil.isEmpty(rootName)) {
      s3prefix = s3prefix + "/";
    }
    // The file name filter only narrows what S3 returns, and keys are still cut by s3prefix.
    // Example: "data/logs/" with prefix "app" lists "data/logs/app1.txt" and yields "app1.txt".
    String s3filterPrefix = s3prefix;
    if (fileNamePrefix != null) {
      s3filterPrefix = s3filterPrefix + fileNamePrefix;
    }
    String marker = null;
    try {
      while (true) {    
        ListObjectsRequest listReq = awsHelper.listObjectsRequest(params.bucketName, s3filterPrefix, marker, includeSubDirectories);  
        S3ListObjectsResponseWrapper listing = s3.listObjects(listReq);    
        for (S3ObjectWrapper obj : listing.contents()) {
          String key = obj.key();
          // Skips the key equal to the prefix itself, such as a folder placeholder "data/logs/",
          // which would otherwise yield an empty name.
          if (key.length() <= s3prefix.length()) {
            continue;
          }
          key = key.substring(s3prefix.length());
          T fsfile = createFile.apply(key);
          if (!visitor.visitFile(fsfile)) {
            return;
          }
        }
        // A truncated page carries the marker to resume from, and the loop ends after the first
        // untruncated page.
        if (!listing.isTruncated()) {
          break;
        } else {
          marker = listing.nextMarker();
        }
      }  
    } catch (SdkException e) {
      throw new IOException("Failed to get walkTree for " + rootName + ": " + getMessage(e), e);
    }
  }

  /**
   * Treats the store as empty when the listing under the bucket path returns nothing, or only the
   * single key equal to that path.
   */
  @Override
  public boolean isEmpty() throws IOException {    
    try {
      String dir = mkS3Name("");
      ListObjectsRequest listReq = awsHelper.listObjectsRequest(params.bucketName, dir, null, 2, null);  
      List<S3ObjectWrapper> objs = s3.listObjects(listReq).contents();
      // Example: with path "data/", a listing holding only "data/" counts as empty, but "data/"
      // plus "data/a.txt" does not.
      return objs.isEmpty() ||
             //Empty folders may still be present. Ignore them.
             (objs.size() == 1 && dir.equals(objs.get(0).key()));
    } catch (SdkException e) {
      throw new IOException("Failed to check isEmpty(): " + getMessage(e), e);
    }
  }

  @Override
  public long getLength(String name) throws IOException {
    try {
      return s3.headObject(awsHelper.headObjectRequest(params.bucketName, mkS3Name(name))).contentLength();
    } catch (SdkException e) {
      throw new IOException("Failed to get length for " + name + ": " + getMessage(e), e);
    }
  }

  @Override
  public long getBytesPerCluster() throws IOException {
    return 1;
  }

  /**
   * Runs a listing of the bucket only to find out whether it can be reached, and the results are
   * discarded.
   */
  @Override
  public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException {
    try {
      ListObjectsRequest listReq = awsHelper.listObjectsRequest(params.bucketName, null, null, 1, null);
      s3.listObjects(listReq);
    } catch (NoSuchBucketException e) {
      // A missing bucket is an error unless the caller asked for creation, in which case
      // createBucket is tried and its failure is reported as ERR_CANNOT_CREATE_DIR.
      // NoSuchBucketException is caught ahead of the general SdkException handler, which maps
      // every other failure to ERR_ACCESSING.
      if (!createIfMissing) {
        throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, String.format("Bucket %s does not exist.", params.bucketName));
      }
      try {
        s3.createBucket(awsHelper.createBucketRequest(params.bucketName));
      } catch (SdkException createError) {
        throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Error creating S3 filespace: " + getMessage(createError));
      }
    } catch (SdkException e) {
      throw new FileStoreValidationException(ValidationResult.Result.ERR_ACCESSING, "Error connecting to S3 filespace: " + getMessage(e));
    }
  }

  /**
   * Fetches the object with a GET built from offset and length and returns the client's stream,
   * which the caller must close. Only failures of the getObject call itself are converted here,
   * not errors raised later while the stream is read.
   */
  @Override
  public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException {
    GetObjectRequest request = awsHelper.objectRequest(params.bucketName, mkS3Name(name), offset, length);
    try {
      return s3.getObject(request);
    } catch (SdkException e) {
      throw new IOException("Failed to read " + name + ": " + getMessage(e), e);
    }
  }
  
  @Override
  public MediaServerStream readMedia(String name) throws IOException {
    return new S3MediaServerStream(s3requestFactory, executor, mkS3Name(name));
  }
  
  /**
   * Output is buffered in a temp file from tmpDir keyed by the S3 name, and nothing reaches S3
   * until the returned stream is closed.
   */
  @Override
  public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException {
    String fixedName = mkS3Name(name);
    File tmpFile = tmpDir.getTempFile(fixedName);
    return new S3OutputStream(fixedName, tmpFile);  
  }
  
  /**
   * Local file stream whose close uploads the written file under s3Name, unless
   * setCommitOnClose(false) was called before closing.
   */
  private class S3OutputStream extends FileOutputStream implements OutputStreamWithCommitControl {
    private final String s3Name;
    private final File tmpFile;
    /**
     * Makes close idempotent, so a second close from an error path neither uploads again nor
     * touches the already-deleted temp file.
     */
    private boolean closed = false;
    /**
     * Defaults to true, so a plain close publishes the file.
     */
    private boolean commit = true;
    
    public S3OutputStream(String s3Name,
                          File tmpFile) throws FileNotFoundException {      
      super(tmpFile);      
      this.s3Name = s3Name;
      this.tmpFile = tmpFile;
    }
    
    @Override
    public void setCommitOnClose(boolean commit) {
      this.commit = commit;
    }

    @Override
    public void close() throws IOException {
      if (closed) {
        return; // might be called multiple times in the presence of exception     
      }      
      closed = true;
      // The local file is closed first so all buffered bytes are on disk before the upload reads
      // its length.
      super.close();
      
      try {
        if (commit) {
          doUploadFileToS3(tmpFile, s3Name, "commit", "Committing", "Committed");
        }
      } catch (SdkException e) {
        IOException commitError = new IOException("Failed to commit file " + s3Name + ": " + getMessage(e), e);
        // Upload failures are both reported to the async error listener and thrown to the caller
        // of close.
        asyncErrorListener.asyncWriteError(FileStoreS3Driver.this, commitError, s3Name);
        throw commitError;
      } finally {
        // The temp file is deleted whether the upload succeeded, failed or was skipped.
        IoUtil.deleteFile(tmpFile);
      }
    }
  }
  
  /**
   * Uploads a local file through the transfer manager and blocks until the transfer completes,
   * logging the start, the progress and the elapsed time. action, inAction and afterAction only
   * fill in the log lines. Any failure of the transfer is rethrown as an SdkException.
   */
  void doUploadFileToS3(
      File file, String s3Name, String action, String inAction, String afterAction) throws IOException {
    long start = System.currentTimeMillis();
    long fileSize = file.length();
    LOG.info("%s file %s/%s (%d bytes)", action, params.bucketName, s3Name, fileSize);
    
    try (InputStream inputStream = Files.newInputStream(file.toPath())) {
      UploadRequest uploadRequest = awsHelper.uploadRequest(
          params.bucketName,
          s3Name,
          inputStream,
          file.length(),
          executor,
          new TransferListener() {
            private long lastLogMillis = 0;
            private Long lastRatio = null;
            
            @Override
            public void bytesTransferred(Context.BytesTransferred context) {
              
              long now = System.currentTimeMillis();
              // The first progress callback only records a starting time, so progress is first
              // logged at least 10 seconds after the transfer starts.
              if (lastLogMillis == 0) {
                //Set this so that the progress % is printed at the next call after at least a delay of 10 seconds            
                lastLogMillis = now;
                return;
              }
              
              // Example: a 200-byte file with 50 bytes sent gives ratio 25 and logs "25%", while
              // an empty file gives a null ratio, shown as "n/a".
              if (now - lastLogMillis >= 10000) {
                long transferred = context.progressSnapshot().transferredBytes();
                Long ratio = fileSize > 0 ? (transferred * 100) / fileSize : null;
                // A repeated percentage is not logged, and lastLogMillis is then left unchanged,
                // so the next callback checks again instead of waiting another 10 seconds.
                if (lastRatio != null && lastRatio.equals(ratio)) {
                  return; // no progress made so don't print
                }
                lastRatio = ratio;            
                LOG.info("%s %s%% of file %s/%s", inAction, ratio != null ? ratio : "n/a", params.bucketName, s3Name);            
                lastLogMillis = now;
              }
            }
          },
          params.checksumAlgorithm);

      try {
        Upload upload = transferManager.upload(uploadRequest);
        // join blocks the calling thread, so close and writeFile return only after the object is
        // fully stored.
        upload.completionFuture().join();

        long duration = System.currentTimeMillis() - start;
        LOG.info("%s file %s/%s in %d ms", afterAction, params.bucketName, s3Name, duration);

      } catch (Throwable e) {
        long duration = System.currentTimeMillis() - start;
        LOG.warn("%s failed for file %s/%s after %d ms", action, params.bucketName, s3Name, duration);
        // Every failure from the transfer, including the CompletionException thrown by join, is
        // wrapped so callers need only catch SdkException.
        throw  SdkException.create("Upload failed : " + e.getMessage(), e);
      }
    }
  }

  /**
   * Uploads an existing local file and returns its length as read after the upload. SdkExceptions
   * get the 403 message mapping, while anything else, such as an IOException opening the file,
   * keeps its own message.
   */
  @Override
  public long writeFile(String name, File source) throws IOException {
    try {
      String s3Name = mkS3Name(name);
      doUploadFileToS3(source, s3Name, "Write", "Writing", "Written");
      return source.length();
    } catch (SdkException e) {
      throw new IOException("Failed to write file " + name + ": " + getMessage(e), e);
    } catch (Throwable e) {
      throw new IOException("Failed to write file " + name + ": " + e.getMessage(), e);
    }
  }

  /**
   * Text content goes out in a single PUT from memory instead of through the transfer manager and
   * a temp file.
   */
  @Override
  public void writeTextFile(String name, String text, boolean forcePlaintext) throws IOException {
    try {
      String s3Name = mkS3Name(name);
      LOG.info("Write file %s/%s", params.bucketName, s3Name);
      PutObjectRequest putObjectRequest = awsHelper.putObjectRequest(params.bucketName, s3Name, params.checksumAlgorithm);
      s3.putObject(putObjectRequest, RequestBody.fromString(text));
    } catch (SdkException e) {
      throw new IOException("Failed to write file " + name + ": " + getMessage(e), e);
    }
  }  

  /**
   * Deletes one object, or every object under name plus "/" when isDirectory is set, and retries
   * the whole operation when it is interrupted. Any final failure is reported as a
   * CantDeleteException, which getExceptionMeaning maps to CANT_DELETE.
   */
  @Override
  public void delete(String name, boolean isDirectory) throws IOException {   
    try {
      
      int attempt = 0;
      while (true) {
        attempt++;
        try {
          
          if (isDirectory) {
            String s3prefix = mkS3Name(name) + "/";
            String marker = null;
            LOG.info("Deleting files %s/%s*", params.bucketName, s3prefix);
            while (true) {
              ListObjectsRequest listReq = awsHelper.listObjectsRequest(params.bucketName, s3prefix, marker);  
              S3ListObjectsResponseWrapper listing = s3.listObjects(listReq);              
              ArrayList<ObjectIdentifier> keysToDelete = new ArrayList<>();
              for (S3ObjectWrapper obj : listing.contents()) {
                keysToDelete.add(awsHelper.objectIdentifier(obj.key()));
              }
              // An empty page means nothing is left under the prefix.
              if (keysToDelete.isEmpty()) {
                break;
              } else {              
                DeleteObjectsRequest delReq = awsHelper.deleteObjectsRequest(params.bucketName, keysToDelete);            
                s3.deleteObjects(delReq);
              }            
              // isTruncated is checked for null as well as true before it is unboxed.
              if (listing.isTruncated() != null && listing.isTruncated()) {
                marker = listing.nextMarker();
              } else {
                break;
              }
            }
          } else {
            // Deleting a key that does not exist is ignored, so a repeated delete succeeds.
            try {
              String s3name = mkS3Name(name);
              LOG.info("Deleting file %s/%s", params.bucketName, s3name);
              DeleteObjectRequest deleteObjectRequest = awsHelper.deleteObjectRequest(params.bucketName, s3name);
              s3.deleteObject(deleteObjectRequest);
            } catch (NoSuchKeyException e) {
              //deleting an object that doesn't exist, ignore
            }
          }
          break; // success - stop attempt loop
        } catch (Throwable e) {
          // An interrupt counts whether it is thrown directly or arrives as the direct cause.
          // Attempts 1 to 3 retry, and a fourth interrupted attempt gives up.
          if (e instanceof SdkInterruptedException || 
              e.getCause() instanceof SdkInterruptedException) {
            if (attempt > DELETION_INTERRUPT_MAX_RETRIES) {
              throw SdkException.create("Retries exhausted while attempting to delete " + name, e);
            }
            LOG.warn("Attempt %s/%s interrupted deleting %s (directory=%s): retrying...",
                attempt, DELETION_INTERRUPT_MAX_RETRIES, name, isDirectory, e);
            continue;  // try again
          }
          // Any other failure ends the loop at once, wrapped so the outer handler turns it into a
          // CantDeleteException.
          throw SdkException.create("", e);
        }
      }
    } catch (SdkException e) {
      throw new CantDeleteException("Error deleting " + name + ": " + getMessage(e), e);
    }
  }

  /**
   * Objects have no local file path, so direct file access is never offered.
   */
  @Override
  public File getDirectAccessFile(String name) throws IOException {
    return null;
  }

  /**
   * Classifies the failures this driver raises, which wrap SDK errors as their cause. A service
   * error with HTTP 404 means a missing file, and everything else that is not a failed delete
   * means the store is broken. CantDeleteException is checked first, so a delete that failed with
   * 404 still counts as CANT_DELETE.
   */
  @Override
  public ErrorMeaning getExceptionMeaning(IOException e) {
    if (e instanceof CantDeleteException) {
      return ErrorMeaning.CANT_DELETE;
    }
    if (e.getCause() instanceof SdkServiceException) {
      SdkServiceException ase = (SdkServiceException)e.getCause();
      if (ase.statusCode() == 404) {
        return ErrorMeaning.NO_SUCH_FILE;
      }
    }
    return ErrorMeaning.FS_BROKEN;
  }

  /**
   * HTTP 403 from the service is reported as a credentials problem, and other errors keep the
   * SDK's message.
   */
  private String getMessage(SdkException e) {
    if (e instanceof SdkServiceException s3e && s3e.statusCode() == 403) {
      return "Incorrect S3 key or secret";
    } else {
      return e.getMessage();
    }
  }

  @Override
  public int getWriteBufferSize() {
    return writeBufferSize;
  }  
  
  /**
   * Joins the configured path with the name after dropping one leading "/", and adds no separator.
   * Example: path "archive/" with name "/a/b.txt" or "a/b.txt" gives "archive/a/b.txt".
   */
  private String mkS3Name(String name) {
    if (name.startsWith("/")) {
      return params.pathInBucket + name.substring(1);
    } else {
      return params.pathInBucket + name;
    }
  }

  @Override
  public void cleanupEmptyDirectories() {
    //Nothing to do
  }

  @Override
  public boolean fileCopyVerificationRequired() {
    return verifyFileCopy;
  }
}
