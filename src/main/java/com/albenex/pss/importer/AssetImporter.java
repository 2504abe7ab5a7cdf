/*
 * Command-line client that logs into a server's web API with digest authentication and then either
 * lists import profiles or imports a directory tree. execute parses options, init sets the base
 * URI and logs in, and runImport walks the directory into FileParts and splits them into groups.
 * For each group, doImport posts an init request, optionally uploads each file on an executor,
 * then posts a start request and prints the result. Fatal problems go through exit, which prints a
 * sanitised message and ends the process with an ERROR_ code, while an ImportException inside one
 * group is printed and the next group still runs. httpClient, baseUri and verbose are shared state
 * that processCli and init must set before any request is sent.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.cli.help.TextHelpAppendable;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.DigestAuthentication;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.MultiPartRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.io.Content;

public class AssetImporter {

    /**
     * Thread-pool size for groups of ordinary files; recovery groups get a single-thread executor
     * instead.
     */
    private static final int CONCURRENT_UPLOADS = 4;
    private HttpClient httpClient;
    /**
     * Default server used when -h is absent; getUriBase replaces it only with a host URI that has
     * both a scheme and a host.
     */
    private URI baseUri = URI.create("http://localhost:9080");
    /**
     * Set from -v in processCli; exit prints stack traces only when this is true.
     */
    private boolean verbose = false;
    private Gson gson = MetadataGsonBuilder.createWebApiGson(true);

    static final String API_INIT = "/api/imports";
    static final String API_UPLOAD = "/api/imports/upload";
    static final String API_IMPORT = "/api/imports/start";
    static final String API_LIST = "/api/import-profiles";

    /**
     * Process exit codes passed to exit; execute additionally uses -2 for unexpected failures
     * during listing or import.
     */
    static final int ERROR_OPTIONS = 1;
    static final int ERROR_PROFILES = 2;
    static final int ERROR_INIT = 3;
    static final int ERROR_IMPORT_INIT = 4;
    static final int ERROR_IMPORT_UPLOAD = 5;
    static final int ERROR_IMPORT = 6;
    static final int ERROR_NO_FILES = 7;
    static final int ERROR_PROCESSING_FILES = 8;
    static final int ERROR_URL = 9;
    static final int ERROR_INVALID_PATH = 10;

    /**
     * Carries one of the ERROR_ codes with the message; doImport throws it so that runImport can
     * report the failing group and continue.
     */
    public static class ImportException extends Exception{
        private static final long serialVersionUID = -363965436697733549L;
        public int errorState;
        public ImportException(int errorState, String message, Throwable e) {
            super(message, e);
            this.errorState = errorState;
        }
    }

    public static void main (String[] args) {
        AssetImporter assetImport = new AssetImporter();
        assetImport.execute(args);
    }

    /**
     * processCli returns null only after exit has been called, so returning here covers an exit
     * that does not terminate the JVM.
     */
    void execute(String... args) {
        CommandLine cmd = processCli(args);
        if (cmd == null) {
            return;
        }
        try {
            // init must succeed before anything else, because it creates httpClient and checks the
            // credentials with a login request.
            init(cmd.getOptionValue("h"), cmd.getOptionValue("k"), cmd.getOptionValue("s"));
        } catch (Throwable e) {
            // A SecurityException is rethrown unchanged rather than reported through exit, so it
            // propagates out of execute.
            if (e instanceof SecurityException) {
                throw (SecurityException)e;
            }
            exit(ERROR_INIT, "Error initialising importer.", e);
        }
        try {
            // -l takes precedence, so -p and -i are ignored when listing is requested.
            if (cmd.hasOption("l")) {
                listProfiles();
            } else {
                runImport(cmd.getOptionValue("i"), cmd.hasOption("d"), cmd.getOptionValue("p"));
            }
        } catch (AssertionError e){
            throw new RuntimeException(e);
        } catch (Throwable e) {
            if (e instanceof SecurityException) {
                throw (SecurityException)e;
            }
            exit(-2, "Problem with importer.", e);
        }
    }

    /**
     * -k and -s are marked required, so the parser throws a ParseException when either is missing;
     * -d, -l and -v take no argument and are plain flags.
     */
    CommandLine processCli(String ... args) {
        Option profile = Option.builder("p").longOpt("profile").desc("An import profile name").hasArg().argName("PROFILE_NAME").get();
        Option importDir= Option.builder("i").longOpt("import").desc("The directory to import").hasArg().argName("IMPORT_DIR").get();
        Option username = Option.builder("k").longOpt("key").desc("").hasArg().required().argName("KEY").get();
        Option pass = Option.builder("s").longOpt("secret").desc("").hasArg().required().argName("SECRET").get();
        Option host = Option.builder("h").longOpt("host").desc("VideoManager Host Uri").hasArg().argName("HOST").get();
        Option upload = Option.builder("d").longOpt("direct").desc("The server should attempt to import the files directly from IMPORT_DIR on the filesystem.").argName("DIRECT").get();
        Option list = Option.builder("l").longOpt("list").desc("List available profiles").argName("LIST").get();
        Option vb = Option.builder("v").longOpt("verbose").desc("Verbose errors").argName("VERBOSE").get();

        Options options = new Options();
        options.addOption(profile);
        options.addOption(importDir);
        options.addOption(username);
        options.addOption(pass);
        options.addOption(host);
        options.addOption(upload);
        options.addOption(list);
        options.addOption(vb);

        CommandLine cmd = null;
        try {
            CommandLineParser parser = new DefaultParser();
            cmd = parser.parse(options, args);

            // verbose is set before validation so that an options error already honours -v when
            // exit prints the stack trace.
            verbose = cmd.hasOption("v");
            // Rules the parser cannot express: either -l or -p must be given, and -p needs -i;
            // e.g. "-k a -s b -p prof" prints usage and exits with code 1.
            if (!cmd.hasOption("l") && !cmd.hasOption("p") ){
                throw new IllegalArgumentException("Missing required option : PROFILE_NAME");
            } else if (cmd.hasOption("p") && !cmd.hasOption("i") ) {
                throw new IllegalArgumentException("Missing required option : IMPORT_DIR");
            }
            return cmd;
        } catch (IllegalArgumentException | ParseException e ) {
            printUsage(options);
            exit(ERROR_OPTIONS ,null,e);
        }
        // Reached only when exit returns without terminating the process.
        return null;
    }

    /**
     * Writes help to standard output at a maximum width of 100; a failure to format the help is
     * printed rather than rethrown.
     */
    void printUsage(Options options) {
        TextHelpAppendable style = new TextHelpAppendable(System.out);
        style.setMaxWidth(100);
        HelpFormatter usage = HelpFormatter.builder().setHelpAppendable(style).get();
        try {
            usage.printHelp(
                "AssetImport -i <IMPORT_DIR> [-d] -p <PROFILE_NAME> [-h <HOST>] -k <KEY> -s <SECRET>\n" +
                "AssetImport -l [-h <HOST>] -k <KEY> -s <SECRET>", null, options, null, false);
        } catch (IOException e) {
            System.out.println("Failed to print Asset Importer Help");
            e.printStackTrace();
        }
    }

    /**
     * Groups are processed one after another, each with its own executor; an invalid path string
     * from Paths.get propagates to execute and ends with code -2.
     */
    void runImport(String importDir, boolean directImport, String profileName ) throws Throwable{
        if (importDir == null) {
            exit(ERROR_INVALID_PATH, "Import path not provided.", null);
        } else {
            Path importPath = Paths.get(importDir);
            if (!Files.exists(importPath)) {
                exit(ERROR_INVALID_PATH, "Import path not found : " + importDir, null);
            }

            List<FilePart> parts = new ArrayList<>();
            // Recurses through subdirectories, so every regular file below importDir becomes one
            // part.
            buildPartsList(Paths.get(importDir), parts);
            if (parts.isEmpty()) {
                exit(ERROR_NO_FILES, "No files to upload", null);
            }
            List<List<FilePart>> groups = new ArrayList<>();
            buildGroups(parts, groups);

            // A message is printed only when recovery pairs make more than one group.
            if ( groups.size()> 1) {
                System.out.println("Will upload files in " + groups.size() + " groups.");
            }

            for (List<FilePart> groupedParts : groups) {

                boolean singleThreaded = false;
                ExecutorService executorService = null;

                try {
                    // Recovery files are uploaded one at a time.
                    FilePart filePart = groupedParts.get(0);
                    // buildGroups puts recovery files only into their own pair groups, so the
                    // first part's type decides the type of the whole group.
                    if (filePart.fileType == PssFileType.PSS_RECOVERY_META || filePart.fileType == PssFileType.PSS_RECOVERY_DATA) {
                        singleThreaded = true;
                    }

                    if (singleThreaded) {
                        executorService = Executors.newSingleThreadExecutor();
                    } else {
                        executorService = Executors.newFixedThreadPool(CONCURRENT_UPLOADS);
                    }

                    // An ImportException here is printed and the loop moves on to the next group.
                    doImport(importDir, directImport, profileName, executorService, groupedParts);
                } catch (ImportException e) {
                    System.out.println("Upload problem : " + e.getMessage());
                } finally {
                    // Needed because doImport shuts the executor down only after its init request
                    // succeeds; an earlier failure would otherwise leave pool threads alive.
                    if (executorService != null) {
                        executorService.shutdownNow();
                    }
                }
            }
        }
    }

    /*
     * groups are built on recovery file type. Each recovery pair forms its own group, with the meta file placed
     * before the data file. Other files will be part of another group.
     *
     */
    private void buildGroups(List<FilePart> parts, List<List<FilePart>> groups) {
        // Ordinary files collect into one list, while recovery files are keyed by base name so
        // that the two halves of a pair meet in one list.
        List<FilePart> generalFiles = new ArrayList<>();
        Map<String, List<FilePart>> recoveryMap = new HashMap<>();

        for (FilePart file : parts) {
            String filename = file.location.getFileName().toString();

            if ((file.fileType != PssFileType.PSS_RECOVERY_META) && (file.fileType != PssFileType.PSS_RECOVERY_DATA)) {
                generalFiles.add(file);
            } else {
                //recovery file
                String recoveryId = FilenameUtils.removeExtension(filename);

                List<FilePart> recList = recoveryMap.computeIfAbsent(recoveryId, (k) -> new ArrayList<>());
                // Data files are appended and a meta file is inserted at the front unless the list
                // is empty; arriving as data then meta gives [data], then [meta, data].
                if (recList.isEmpty() || (file.fileType == PssFileType.PSS_RECOVERY_DATA)) {
                    recList.add(file);
                } else {
                    recList.add(0, file);
                }
            }
        }

        // The ordinary group comes first; recovery groups follow in HashMap iteration order, which
        // is unspecified.
        if (!generalFiles.isEmpty()) {
            groups.add(generalFiles);
        }

        if (!recoveryMap.isEmpty()) {
            for (List<FilePart> recoveryParts : recoveryMap.values()) {
                // A list holding anything but two files is skipped with a message, e.g. a data
                // file without its meta partner.
                if (recoveryParts.size() != 2) {
                    FilePart part = recoveryParts.get(0);
                    String filename = part.location.getFileName().toString();
                    System.out.println("Expected pair of files for " + FilenameUtils.removeExtension(filename) + ". Not importing.");
                    continue;
                }
                groups.add(recoveryParts);
            }
        }
    }

    /**
     * Sequence: init POST returns an import id, files are uploaded under that id, all uploads are
     * awaited, then a start POST runs the import; timeout 0 gives these requests no total timeout
     * in Jetty.
     */
    void doImport(String importDir, boolean directImport, String profileName, ExecutorService executorService, List<FilePart> parts) throws ImportException {
        System.out.println("Files for import :");
        parts.forEach(part -> System.out.println("        " + part.location ));
        System.out.println();

        // In direct mode nothing is submitted, so the later shutdown and await finish at once and
        // the server reads importDir itself.
        boolean uploadFiles = !directImport;
        try {

            Request.Content contentProvider = buildInitialRequest(importDir, uploadFiles, profileName, parts);

            ContentResponse res = httpClient.newRequest(baseUri.resolve(API_INIT))
                .timeout(0, TimeUnit.SECONDS)
                .method(HttpMethod.POST)
                .body(contentProvider).send();

            if (res.getStatus() != 200) {
                throw new ImportException(ERROR_IMPORT_INIT, "Error with import. " + res.getStatus(), null);
            }

            // The id from this response ties every upload and the start request to the same
            // import.
            AssetImportResponseAdto response = gson.fromJson(res.getContentAsString(), AssetImportResponseAdto.class);

            // Synchronized because pool threads add to it concurrently.
            List<ImportException> errors = Collections.synchronizedList(new ArrayList<>());
            if (uploadFiles) {
                System.out.println("Uploading files....");
                for (FilePart part : parts) {
                    executorService.submit(() -> {
                        try {
                            uploadFile(response.id, part);
                        } catch(Throwable e) {
                            errors.add(new ImportException(ERROR_IMPORT_UPLOAD, "Problem uploading : " + part.location + " : " + e.getMessage(), e));
                            // The first failure calls shutdownNow, which discards queued uploads
                            // and interrupts running ones; only the first recorded error is
                            // rethrown below.
                            executorService.shutdownNow();
                        }
                    });
                }
            }
            executorService.shutdown();
            // Waits in one-minute slices until every submitted upload has ended, with no overall
            // limit.
            while (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
                // do nothing
            }
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
            // upload complete

            System.out.println("Running import....");

            ContentResponse runResponse = httpClient.newRequest(baseUri.resolve(API_IMPORT))
                .timeout(0, TimeUnit.SECONDS)
                .method(HttpMethod.POST)
                .body(buildRunRequest(response.id)).send();
            // 201 means the import completed; 200 means it has not, and the server's reason is
            // added only for a FAILED state; any other status is an error.
            switch (runResponse.getStatus()) {
                case 201:
                    System.out.println("Completed.");
                    AssetImportEndResponseAdto responseAdto = gson.fromJson(runResponse.getContentAsString(), AssetImportEndResponseAdto.class);
                    // The summary is printed only when the server returned a non-empty signature.
                    if (!StringUtil.isEmpty(responseAdto.signature)) {
                        importSummary(responseAdto);
                    }
                    break;
                case 200:
                    responseAdto = gson.fromJson(runResponse.getContentAsString(), AssetImportEndResponseAdto.class);
                    String message = "";
                    if ((responseAdto != null) && (responseAdto.state == ImportJob.ImportJobState.FAILED)) {
                        message = responseAdto.reason;
                    }
                    throw new ImportException(ERROR_IMPORT, "Unexpected state. Import has not completed. " + message, null);
                default:
                    throw new ImportException(ERROR_IMPORT, "Error with import. (" + runResponse.getStatus() + ")", null);
            }
        } catch (Throwable e) {
            // ImportExceptions pass through with their code, and anything else is wrapped as
            // ERROR_IMPORT; for an interruption the thread's interrupt flag is restored first.
            if (e instanceof ImportException) {
                throw (ImportException)e;
            }
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ImportException(ERROR_IMPORT, "Error with import. ", e);
        }

    }

    /**
     * Runs on a pool thread; both a non-200 status and a 200 with a FAILED state raise
     * UploadException, which the submitting task records as an upload error.
     */
    void uploadFile(String id, FilePart part ) throws Throwable {
        System.out.println("Starting upload of " + part.location);
        Request.Content contentProvider = buildUploadContentProvider(id, part);
        ContentResponse res = httpClient.newRequest(baseUri.resolve(API_UPLOAD))
            .timeout(0, TimeUnit.SECONDS)
            .method(HttpMethod.POST)
            .body(contentProvider).send();
        if (res.getStatus() == 200) {
            AssetImportUploadResponseAdto responseAdto = gson.fromJson(res.getContentAsString(), AssetImportUploadResponseAdto.class);
            if (responseAdto.state == ImportJob.ImportJobState.FAILED) {
                throw new UploadException(responseAdto.reason);
            } else {
                System.out.println("  Uploaded " + part.location);
                return;
            }
        } else {
            throw new UploadException("Error with upload : " + part.location + " : " + res.getStatus());
        }
    }

    /**
     * Each part gets a random form name "file_" plus a UUID, so two files with the same name in
     * different directories never clash; that name links the file list in the init request, the
     * upload part and lastModifiedMap.
     */
    void buildPartsList(Path location, List<FilePart> parts) throws Throwable{
        // Order follows the directory stream, which is unspecified.
        if (Files.isDirectory(location)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(location)) {
                for (Path path : stream) {
                    buildPartsList(path, parts);
                }
            }
        } else {
            FilePart filePart = new FilePart();
            filePart.name = "file_" + UUID.randomUUID();
            filePart.location = location;
            // The type is derived from the file name alone, not from the file's contents.
            filePart.fileType = PssFileType.fromFileName(location.getFileName().toString());
            parts.add(filePart);
        }
    }

    /**
     * Upload mode sends only the generated part names; direct mode sends only importDir for the
     * server to read from its own filesystem.
     */
    Request.Content buildInitialRequest(String importDir, boolean upload, String profileName, List<FilePart> parts) {
        AssetImportRequestAdto importRequest = new AssetImportRequestAdto();
        importRequest.profileName = profileName;
        if (upload) {
            importRequest.files = new ArrayList<>(parts.size());
            parts.forEach(part -> importRequest.files.add(part.name));
        } else {
            importRequest.importDir = importDir;
        }
        return new StringRequestContent("application/json", gson.toJson(importRequest), StandardCharsets.UTF_8);
    }


    /**
     * The start request reuses the upload DTO with only the import id filled in.
     */
    Request.Content buildRunRequest(String id) {
        AssetImportUploadRequestAdto request = new AssetImportUploadRequestAdto(id);
        return new StringRequestContent("application/json", gson.toJson(request), StandardCharsets.UTF_8);
    }


    /**
     * Builds a two-part body: an "import" JSON part holding the id and a map from part name to
     * modification time in epoch milliseconds, then the file itself under its generated name with
     * its real file name.
     */
    Request.Content buildUploadContentProvider(String id, FilePart part){
        AssetImportUploadRequestAdto importRequest = new AssetImportUploadRequestAdto(id);
        importRequest.lastModifiedMap = new HashMap<>();

        MultiPartRequestContent multiPartContentProvider = new MultiPartRequestContent(UUID.randomUUID().toString());
        try {
            importRequest.lastModifiedMap.put(part.name, Files.getLastModifiedTime(part.location).toMillis());

            Content.Source importRequestSource = Content.Source.from(new ByteArrayInputStream(gson.toJson(importRequest).getBytes(StandardCharsets.UTF_8)));
            multiPartContentProvider.addPart(new MultiPart.ContentSourcePart("import",null,null,importRequestSource));

            multiPartContentProvider.addPart(new MultiPart.PathPart(null, part.name, part.location.getFileName().toString(), null, part.location));

        } catch (Throwable e) {
            // This runs on an upload thread, and exit ends the whole process with
            // ERROR_PROCESSING_FILES rather than failing just this upload.
            exit(ERROR_PROCESSING_FILES, "Error collating files for upload.", e);
        } finally {
            // Closing marks the part list as complete; the file content is still read only when
            // the request is sent.
            multiPartContentProvider.close();
        }
        return multiPartContentProvider;
    }

    /**
     * Prints the import signature and state, then each file's path and state; reasons appear only
     * for failed entries.
     */
    private void importSummary(AssetImportEndResponseAdto response) {
        System.out.println('\n');
        System.out.println("Import : " + response.signature);
        System.out.println("Status : " + response.state);
        if (response.state == ImportJob.ImportJobState.FAILED) {
            System.out.println("Reason : " + response.reason);
        }
        System.out.println();
        System.out.println("Files :");
        for (AssetImportResultAdto result : response.results) {
            System.out.println("    File   : " + result.path);
            System.out.println("    Status : " + result.state);
            if (result.state == ImportMediaFile.ImportMediaFileState.FAILED) {
                System.out.println("    Reason : " +  result.reason);
            }
            System.out.println();
        }
    }

    /**
     * name is the generated form field name, location the path on disk, and fileType is derived
     * from the file name.
     */
    static class FilePart {
        String name;
        Path location;
        PssFileType fileType;
    }

    public static class UploadException extends Exception {

        private static final long serialVersionUID = -2313730820382622774L;

        public UploadException(String message) {
            super(message);
        }
    }

    /**
     * A null host keeps the current base URI; "localhost" without a scheme, or "srv:9080" parsed
     * as scheme "srv" with no host, is rejected with ERROR_URL.
     */
    private URI getUriBase(String host) {
        try {
            if (host != null) {
                URI uri = URI.create(host);
                if (uri.getScheme() == null || uri.getHost() == null) {
                    throw new IllegalArgumentException("Invalid URL: missing scheme or host");
                }
                baseUri = uri;
            }
        } catch(Exception e) {
            exit(ERROR_URL, "A valid URL is required : " + host, e);
        }
        // Returns the unchanged base URI if exit returns after a bad host.
        return baseUri;
    }

    private void init(String host, String key, String secret) throws Throwable {
        // The base URI is set first because the authentication entry and the login request are
        // both resolved against it.
        baseUri = getUriBase(host);
        httpClient = HttpUtil.getHttpClient();
        // Registers digest credentials for the auth endpoint under the realm "API Login"; Jetty
        // answers the server's challenge with them.
        httpClient.getAuthenticationStore().addAuthentication(new DigestAuthentication(baseUri.resolve("/api/account/auth"), "API Login", key, secret));
        login();
    }

    private void login() throws Throwable {
        // Unlike the import requests, login is limited to 30 seconds.
        Response response = httpClient.newRequest(baseUri.resolve("/api/account/auth"))
            .timeout(30, TimeUnit.SECONDS)
            .method(HttpMethod.POST)
            .send();

        // Failure raises IllegalArgumentException, which execute turns into ERROR_INIT.
        if (response.getStatus() != 200) {
            throw new IllegalArgumentException("Failed to login : " + response.getStatus()
                        + " : " + ((ContentResponse)response).getContentAsString());
        }
    }

    private void listProfiles() throws Throwable {
        ContentResponse res = httpClient.newRequest(baseUri.resolve(API_LIST))
            .timeout(0, TimeUnit.SECONDS)
            .method(HttpMethod.GET).send();
        if (res.getStatus() == 200) {
            // TypeToken keeps the generic element type so Gson builds ImportProfileAdto objects
            // rather than maps.
            Type listType = new TypeToken<ArrayList<ImportProfileAdto>>(){}.getType();
            List<ImportProfileAdto> profiles = gson.fromJson(res.getContentAsString(), listType);
            System.out.println("\nAvailable Import Profiles :");
            // A null body yields no profiles and only the heading is printed.
            if (profiles != null) {
                // Names containing whitespace are quoted so they can be pasted as a -p argument.
                profiles.forEach(profile -> System.out.println("    " + quote(profile.name)));
            }
            System.out.println();
        } else {
            exit(ERROR_PROFILES, "Error. Failed to retrieve profiles. " + res.getStatus(), null);
        }
    }

    void exit(int code, String message, Throwable e) {
        // Prints "message : sanitised exception text", leaving out whichever side is null.
        System.out.println((message != null ? message + " : " : "") + (e != null ? ExceptionUtil.getSanitisedMessage(e, null) : ""));
        if ( verbose && e != null) {
            e.printStackTrace();
        }
        // Delegates to exit(int), so System.exit is reached through one method that can be
        // overridden.
        exit(code);
    }

    void exit(int code) {
        System.exit(code);
    }

    private String quote(String text) {
        // E.g. Body Cam becomes "Body Cam", while Default is returned unchanged.
        if (CharMatcher.whitespace().matchesAnyOf(text)) {
            return "\"" + text + "\"";
        }
        return text;
    }
}
