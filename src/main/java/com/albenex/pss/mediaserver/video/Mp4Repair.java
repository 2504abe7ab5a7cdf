/*
 * Command-line tool that salvages recordings stored as a stream of QBox chunks and rewrites them
 * as MP4. repairFile scans the source once to find the PSS header and footer, the video and audio
 * meta boxes, sample counts and the CTS range. It fills any missing header or meta box from a
 * template, which comes from -type, -template or a guess from the sample codec. A second scan
 * feeds the samples to an Mp4RecoveryProcessor through the shared fields mp4, os, out and
 * outputFiles, and starts a new output file whenever a stream's CTS goes backwards. The
 * -mktemplate mode instead prints a base64 template built from a healthy file.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreOutputStream;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AudioStd;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.manager.model.download.Mp4RecoveryProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.PssFooterDataChunk;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.PssHeaderDataChunk;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.QBoxDataChunk;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.Mp4Builder.FileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;

public class Mp4Repair
{

    /**
     * Signals a command-line error; main prints its message, if any, then the usage text, and
     * exits with status 3.
     */
    private static class UsageException extends Exception
    {
        private static final long serialVersionUID = 2943813861134868700L;

        public UsageException(String message)
        {
            super(message);
        }
    }

    /**
     * Exit status is whatever emain returns (0 in every path shown), 3 for a usage error, or 1
     * with a stack trace for any other throwable, including the Errors that wrap IOExceptions
     * thrown inside the scan callbacks.
     */
    public static void main(String[] args)
    {
        try
        {
            int exit = emain(args);
            System.exit(exit);
        }
        catch (UsageException t)
        {
            if (t.getMessage() != null)
                System.err.println(t.getMessage());
            printUsage();
            System.exit(3);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Maps each -type name to a base64 template, which is decoded with
     * StringUtil.base64toByteArray when used. repairFile also looks entries up here when it
     * guesses a template, and printUsage lists the keys in sorted order.
     */
    static HashMap<String, String> nameToTemplate = new HashMap<>();

    static
    {
        nameToTemplate.put("vb300-720p", "AAAB5XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAEAAAAAAwQAAQIAAUEAAAAAAAAAAAAAAAAFAALQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiYzg4NWU3M2MtMGY3NS00MGNlLTk5N2ItYTJkNDA0ZGE4ZjJkIiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQifSx7Im51bSI6MywidHlwZSI6ImJ1cm4iLCJmb3JtYXQiOiJ7c2VyaWFsfSB7ZGF0ZX0ge3RpbWV9IHt0el9iZXN0fSB7ZnJhbWV9IHtwcmVfcmVjb3JkfSJ9XX3fWG/RAAAAPHFib3gBAAABAAsAAgAAAEMAAAAAAAAFAAAAAtAAAAAAAAAOEAAAAQEAAAEgAIRYailAItCiHwAAHMGxMAAAAChxYm94AQAAAQANAAEAAABBAAAAAAAAu4AAAAAQAAAAAQAAAACGHHjs");
        nameToTemplate.put("vb400-1080p", "AAAB+XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAAAAAAADQAAAQIAAVUAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiNWJiYmM4ODUtZmE4Ny00ZDI3LWI2NGItMGVhNjU0MWJmYTI2IiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQiLCJjaGFubmVscyI6IklpIn0seyJudW0iOjMsInR5cGUiOiJidXJuIiwiZm9ybWF0IjoiNTEwMTI0IHtkZF9sfS97TU1fbH0ve3l5eXlfbH0ge2gyNF9sfTp7bW1fbH06e3NzfSB7ZnJhbWV9In1dfag/UrkAAABEcWJveAEAAAEAAgACAAAAQwAAAAAAAAeAAAAEOAAAAAAAAA4QAAAAEGdCACqWNUDwBE/LNwEBAQIAAAAEaM48gJHVZbQAAAAwcWJveAEAAAEAAQABAAAAQQAAAAAAAH0AAAAAEAAAAAIAAAAAAAAAAhKQAABGdUv2");
        nameToTemplate.put("vb400-720p", "AAAB+XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAAAAAAADQAAAQIAAVUAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiMjg0ZWQ3NzktNzUzYy00ODNmLTk4YTUtZWVmYmQ5NzdjNGFmIiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQiLCJjaGFubmVscyI6IklpIn0seyJudW0iOjMsInR5cGUiOiJidXJuIiwiZm9ybWF0IjoiNTEwMTI0IHtkZF9sfS97TU1fbH0ve3l5eXlfbH0ge2gyNF9sfTp7bW1fbH06e3NzfSB7ZnJhbWV9In1dfUhpaukAAABEcWJveAEAAAEAAgACAAAAQwAAAAAAAAUAAAAC0AAAAAAAAA4QAAAAD2dCAB+WNUCgC3TcBAQECAAAAARozjyAAMau2TkAAAAwcWJveAEAAAEAAQABAAAAQQAAAAAAAH0AAAAAEAAAAAIAAAAAAAAAAhKQAABGdUv2");
    }
    /**
     * Only these two names are chosen by the codec guess in repairFile; the third entry is
     * reachable only through -type.
     */
    private static final String VB300_720P = "vb300-720p";
    private static final String VB400_1080P = "vb400-1080p";

    /**
     * Takes exactly one positional argument, the source file or folder. Options may start with
     * "-", "--" or "/" and are matched case-insensitively. For example, "--Template t.mp4" strips
     * two characters, lowercases the rest to "template" and consumes "t.mp4" as its value. If an
     * option's value is missing, the ArrayIndexOutOfBoundsException from args[pos++] is turned
     * into a UsageException.
     */
    private static int emain(String[] args) throws Exception
    {
        int pos = 0;
        int argPos = 0;

        File srcFile = null;
        File templateFile = null;
        byte[] template = null;
        boolean keepAll = false;
        boolean makeTemplate = false;

        while (pos < args.length)
        {
            String arg = args[pos++];
            // This check runs before prefix handling, so any argument starting with -h, /h or --h,
            // such as "-hello", only shows the usage text.
            if (arg.equals("/?") || arg.startsWith("/h") || arg.startsWith("-h") || arg.startsWith("--h"))
                throw new UsageException(null);
            if (!arg.startsWith("-") && !arg.startsWith("/"))
            {
                switch (argPos++)
                {
                    case 0:
                        srcFile = new File(arg);
                        break;
                    default:
                        throw new UsageException("Too many arguments");
                }
            }
            else
            {
                try
                {
                    switch (arg.substring(arg.startsWith("--") ? 2 : 1).toLowerCase())
                    {
                        case "template":
                            templateFile = new File(args[pos++]);
                            break;
                        case "keepall":
                            keepAll = true;
                            break;
                        case "mktemplate":
                            makeTemplate = true;
                            break;
                        case "type":
                            String type = args[pos++];
                            String templateEncoded = nameToTemplate.get(type);
                            if (templateEncoded == null)
                                throw new UsageException("Invalid argument to -type");
                            template = StringUtil.base64toByteArray(templateEncoded);
                            break;
                        default:
                            throw new UsageException("Unknown argument " + arg);
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    throw new UsageException("Missing argument for " + arg);
                }
            }
        }

        if (srcFile == null)
        {
            throw new UsageException("Not enough arguments");
        }

        // This runs after parsing, so a -template file replaces a -type template whatever their
        // order on the command line; in -mktemplate mode the template is not used.
        if (!makeTemplate && templateFile != null)
            template = IoUtil.readFile(templateFile);

        Mp4Repair mpr = new Mp4Repair(srcFile, template, keepAll);
        if (makeTemplate)
            mpr.makeTemplate();
        else
            mpr.run();

        return 0;
    }

    private static void printUsage()
    {
        System.err.println("Usage:");
        System.err.println("Mp4Repair [-type <filetype>] <srcfileorfolder>");
        System.err.println("Supported filetypes:");
        for (String t : nameToTemplate.keySet().stream().sorted().collect(Collectors.toList()))
            System.err.println("  -type " + t);
    }

    private File srcFile;
    private byte[] template;
    private boolean keepAll;

    private Mp4Repair(File srcFile, byte[] template, boolean keepAll)
    {
        this.srcFile = srcFile;
        this.template = template;
        this.keepAll = keepAll;
    }

    /**
     * For a folder, srcFile is reassigned to each matching file in turn because repairFile and the
     * scans read the field. Names containing "recovered" are skipped so that this tool's own
     * "-recovered" outputs are not processed again. The processing order is whatever listFiles
     * returns.
     */
    private void run() throws IOException, MalformedQBoxException
    {
        if (srcFile.isDirectory())
        {
            int processedCount = 0;
            for (File f : srcFile.listFiles())
            {
                if (f.isFile() && !f.getName().contains("recovered") && f.getName().endsWith(".mp4"))
                {
                    srcFile = f;
                    processedCount++;
                    repairFile();
                }
            }
            System.out.println(processedCount + " files processed");
        }
        else
            repairFile();
    }

    /**
     * Keeps the first PSS header and the first audio and video meta boxes in the file. It then
     * writes a rebuilt header with zero dates and operator "unknown", followed by the video meta
     * bytes and then the audio meta bytes. The result is printed as a hex dump and as a base64
     * string in the same form as the nameToTemplate entries.
     */
    private void makeTemplate() throws IOException, MalformedQBoxException
    {
        MutableObject<QBoxDataChunk> header = new MutableObject<>();
        MutableObject<QBoxDataChunk> videoMeta = new MutableObject<>();
        MutableObject<QBoxDataChunk> audioMeta = new MutableObject<>();

        scanFile(srcFile, qboxChunk ->
        {
            QBoxHeader hdr = qboxChunk.getQboxHeader();
            // A second meta box of a kind already captured fails both null checks and falls
            // through to "Unrecognized sample meta".
            if (hdr.isPssHeader() && header.get() == null)
            {
                header.setValue(qboxChunk);
            }
            else if (hdr.hasSampleMetaInfo())
            {
                QBox qbox = qboxChunk.getQbox();
                QBoxMetaInfo meta = qbox.getMetaInfo();
                if (meta.isAudio() && audioMeta.get() == null)
                {
                    audioMeta.setValue(qboxChunk);
                }
                else
                    if (meta.isVideo() && videoMeta.get() == null)
                    {
                        videoMeta.setValue(qboxChunk);
                    }
                    else
                    {
                        System.err.println("Unrecognized sample meta");
                    }
            }
        });

        if (header.get() == null)
            throw new IOException("PSS header not found in file");
        if (videoMeta.get() == null)
            throw new IOException("Video meta not found in file");
        if (audioMeta.get() == null)
            throw new IOException("Audio meta not found in file");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(constructPssHeader(header.get(), videoMeta.get() != null, audioMeta.get() != null, new Date(0), new Date(0), "unknown").getData());
        baos.write(videoMeta.get().getData());
        baos.write(audioMeta.get().getData());

        byte[] data = baos.toByteArray();

        Mp4FileVideoSource.dumpBytes("  ", data);
        System.out.println("template = \"" + StringUtil.toBase64(data) + "\"");
    }

    /**
     * Works in two passes. The first scan collects the header, the footer, the meta boxes, the
     * sample counts, the CTS bounds and the total byte length. Missing pieces are then filled from
     * the template, and the second scan (buildReconstructedMp4Files) writes the output. Unlike the
     * template pass, this first scan keeps the last header and the last meta box of each kind that
     * it sees.
     */
    private void repairFile() throws IOException, MalformedQBoxException
    {
        MutableObject<QBoxDataChunk> header = new MutableObject<>();
        MutableBoolean wrongHeader = new MutableBoolean(false);
        MutableObject<QBoxDataChunk> videoMeta = new MutableObject<>();
        MutableBoolean wrongVideoMeta = new MutableBoolean(false);
        MutableObject<QBoxDataChunk> audioMeta = new MutableObject<>();
        MutableBoolean wrongAudioMeta = new MutableBoolean(false);
        MutableObject<QBoxDataChunk> footer = new MutableObject<>();
        MutableInt video = new MutableInt();
        MutableInt audio = new MutableInt();
        // Holds the largest sample CTS seen, not the span between the first and last sample.
        MutableLong duration = new MutableLong(0);
        // -1 marks that no sample has been seen yet; if it is still -1 after the scan, it yields a
        // skip of 0.
        MutableLong minCts = new MutableLong(-1);
        MutableLong length = new MutableLong(0);
        MutableObject<Date> startTime = new MutableObject<>();
        MutableObject<Date> recordingStartTime = new MutableObject<>();
        MutableObject<byte[]> useTemplate = new MutableObject<>(template);

        scanFile(srcFile, qboxChunk ->
        {
            QBoxHeader hdr = qboxChunk.getQboxHeader();
            if (qboxChunk instanceof PssHeaderDataChunk)
            {
                header.setValue(qboxChunk);

                startTime.setValue(((PssHeaderDataChunk) qboxChunk).getPssHeader().getFileStartTimeDate());
                recordingStartTime.setValue(((PssHeaderDataChunk) qboxChunk).getPssHeader().getRecordingStartTimeDate());
            }
            else
                if (qboxChunk instanceof PssFooterDataChunk)
                {
                    footer.setValue(qboxChunk);
                    // Footer times are used only if no header has supplied them earlier; a header
                    // that comes later still overwrites them.
                    if (startTime.get() == null)
                    {
                        startTime.setValue(((PssFooterDataChunk) qboxChunk).getPssHeader().getFileStartTimeDate());
                        recordingStartTime.setValue(((PssFooterDataChunk) qboxChunk).getPssHeader().getRecordingStartTimeDate());
                    }
                }
                else
                    if (hdr.hasSampleMetaInfo())
                    {
                        QBox qbox = qboxChunk.getQbox();
                        QBoxMetaInfo meta = qbox.getMetaInfo();
                        if (meta.isAudio())
                            audioMeta.setValue(qboxChunk);
                        else
                            if (meta.isVideo())
                                videoMeta.setValue(qboxChunk);
                            else
                                System.err.println("Unrecognized sample meta");
                    }
                    else
                        if (hdr.hasSampleCts())
                        {
                            // Any sample not flagged as audio is counted as video.
                            if (hdr.isAudio())
                                audio.increment();
                            else
                                video.increment();
                            if (hdr.getSampleCts() > duration.longValue())
                                duration.setValue(hdr.getSampleCts());
                            if (minCts.longValue() == -1 || hdr.getSampleCts() < minCts.longValue())
                                minCts.setValue(hdr.getSampleCts());

                            // The guess happens only when no template was given, and only once:
                            // the first sample flagged MPEG-4 or H.264 fixes the choice for the
                            // rest of the file.
                            if (useTemplate.get() == null)
                            {
                                String templateType = null;
                                if (hdr.isMpeg4())
                                {
                                    templateType = VB300_720P;
                                }
                                else
                                    if (hdr.isH264())
                                    {
                                        templateType = VB400_1080P;
                                    }
                                if (templateType != null)
                                {
                                    System.out.println("Guessed template type: " + templateType);
                                    useTemplate.setValue(StringUtil.base64toByteArray(nameToTemplate.get(templateType)));
                                }
                            }
                        }
            // Counts every chunk, including header, footer and meta boxes, so length is the total
            // bytes parsed from the source.
            length.add(qboxChunk.getData().length);
        });

        // The template only fills gaps. A piece already found in the file is kept, and the wrong*
        // flags mark which pieces came from the template so they can be reported and the header
        // rebuilt.
        if (useTemplate.get() != null && (header.get() == null || audioMeta.get() == null || videoMeta.get() == null))
        {
            scanData(useTemplate.get(), qboxChunk ->
            {
                QBoxHeader hdr = qboxChunk.getQboxHeader();
                // Within the template the first box of each kind wins. A meta kind the file
                // already supplied falls through to the "Unrecognized sample meta" message.
                if (hdr.isPssHeader() && header.get() == null)
                {
                    header.setValue(qboxChunk);
                    wrongHeader.setTrue();
                }
                else if (hdr.hasSampleMetaInfo())
                {
                    QBox qbox = qboxChunk.getQbox();
                    QBoxMetaInfo meta = qbox.getMetaInfo();
                    if (meta.isAudio() && audioMeta.get() == null)
                    {
                        audioMeta.setValue(qboxChunk);
                        wrongAudioMeta.setTrue();
                    }
                    else if (meta.isVideo() && videoMeta.get() == null)
                    {
                        videoMeta.setValue(qboxChunk);
                        wrongVideoMeta.setTrue();
                    }
                    else
                    {
                        System.err.println("Unrecognized sample meta");
                    }
                }
            });
        }

        System.out.println("PSS Header: " + (header.get() != null ? (wrongHeader.booleanValue() ? "from template" : "present") : "missing"));
        System.out.println("PSS Footer: " + (footer.get() != null ? "present" : "missing"));
        System.out.println("Video meta: " + (videoMeta.get() != null ? (wrongVideoMeta.booleanValue() ? "from template" : "present") : "missing"));
        System.out.println("Audio meta: " + (audioMeta.get() != null ? (wrongAudioMeta.booleanValue() ? "from template" : "present") : "missing"));
        System.out.println("Video frames: " + video.get());
        System.out.println("Audio frames: " + audio.get());
        System.out.println("Rec start time: " + (recordingStartTime.get() != null ? recordingStartTime.get() : "missing"));
        System.out.println("Start time: " + (startTime.get() != null ? startTime.get() : "missing"));
        // Integer division by 90000 ticks per second, so a largest CTS of 450000 prints "5s" and
        // 89999 prints "0s".
        System.out.println("Duration: " + duration.longValue() / 90000 + "s");
        // CTS runs at 90 kHz; a leading gap of more than half a second is cut off
        long skipCts = minCts.longValue() > 90 * 500 ? minCts.longValue() : 0;
        // For example, a minCts of 135000 exceeds 45000, so skipCts is 135000 and "(First 1.5s of
        // file missing)" is printed; a minCts of 30000 gives a skipCts of 0.
        if (skipCts > 0)
        {
            System.out.println("(First " + (minCts.longValue() / 90000.0) + "s of file missing)");
        }

        // Output is produced only if at least one stream has both a meta box and samples. A stream
        // with samples but no meta only triggers the warnings below, and the other stream is still
        // recovered.
        if ((videoMeta.get() != null && video.intValue() != 0) || (audioMeta.get() != null && audio.intValue() != 0))
        {
            if (videoMeta.get() == null && video.intValue() > 0)
                System.err.println("A template file (a file recorded with the same profile settings) is required to recover video - use -template option to supply such a file");
            if (audioMeta.get() == null && audio.intValue() > 0)
                System.err.println("A template file (a file recorded with the same profile settings) is required to recover audio - use -template option to supply such a file");

            Date now = new Date();
            // With no start time from a header or footer, both times become the current time, and
            // the skipped lead-in is not added to them below.
            boolean fakeStartTime = (startTime.get() == null);
            if (startTime.get() == null)
                startTime.setValue(now);
            if (recordingStartTime.get() == null)
                recordingStartTime.setValue(now);

            QBoxDataChunk finalHeader = header.get();
            // A header taken from the file is reused unchanged. One that came from the template,
            // or is missing, is rebuilt with stream flags enabled only for streams that have both
            // meta and samples, and with the recovered times. Passing a null operator leaves the
            // header's extra JSON as it is.
            if (finalHeader == null || wrongHeader.isTrue())
                finalHeader = constructPssHeader(finalHeader, (videoMeta.get() != null && video.intValue() > 0), (audioMeta.get() != null && audio.intValue() > 0), recordingStartTime.get(), startTime.get(), null);

            // This list is offered, in this order (header, video meta, audio meta), to every new
            // output file before its first sample.
            ArrayList<QBoxDataChunk> headers = new ArrayList<>();
            headers.add(finalHeader);
            if (videoMeta.get() != null)
                headers.add(videoMeta.get());
            if (audioMeta.get() != null)
                headers.add(audioMeta.get());

            // skipCts / 90 converts 90 kHz ticks to milliseconds; for example, 135000 ticks add
            // 1500 ms, so the start time matches the first sample that remains.
            Date finalStartTime = new Date(startTime.get().getTime() + (fakeStartTime ? 0 : (skipCts / 90)));
            System.out.println("Outputting file with Start time: " + finalStartTime);
            // A negative offset moves every sample CTS down by skipCts, so the earliest surviving
            // sample starts at 0.
            buildReconstructedMp4Files(length.longValue(), finalStartTime, headers, -skipCts);

            File outfile = null;
            // There is one candidate per CTS segment, and the largest is kept. Unless keepAll is
            // set, each smaller candidate is deleted, and so is a later file of equal size,
            // because only a strictly larger file replaces the current choice.
            for (File f : outputFiles)
            {
                System.out.println("Candidate MP4 fragment " + f + ": " + f.length() + " bytes");
                if (outfile == null)
                    outfile = f;
                else
                    if (f.length() > outfile.length())
                    {
                        if (!keepAll)
                            outfile.delete();
                        outfile = f;
                    }
                    else
                    {
                        if (!keepAll)
                            f.delete();
                    }
            }

            if (!keepAll)
            {
                // The kept file takes the "-recovered" name without an index, and any existing
                // file of that name is deleted first.
                File finalFile = new File(FileUtil.appendToFilename(srcFile.getPath(), "-recovered"));
                if (finalFile.exists())
                    finalFile.delete();
                outfile.renameTo(finalFile);
                outfile = finalFile;
            }

            System.out.println("MP4 file written to " + outfile + " (" + outfile.length() + " bytes)");

            // The metadata text file sits next to the output file, with the same name and a .txt
            // suffix.
            String metaFile = FileUtil.changeFileSuffix(outfile.getPath(), "txt");
            try (PrintStream ospos = new PrintStream(metaFile, StandardCharsets.UTF_8))
            {
                ospos.println("File recovery metadata");
                ospos.println("");
                ospos.println("Original file: " + srcFile);
                ospos.println("Original length: " + srcFile.length());
                ospos.println("Original start time: " + startTime.get());
                ospos.println("");
                ospos.println("Recovered file: " + outfile);
                ospos.println("Recovered length: " + outfile.length());
                ospos.println("Recovered start time: " + finalStartTime);
                ospos.println("");
                // Reports the cut lead-in in seconds; for example, a skipCts of 135000 prints
                // "Footage lost: 1.50s".
                ospos.println(String.format("Footage lost: %.2fs", skipCts / 90000.0));
            }
            System.out.println("Metadata written to " + metaFile);
        }
        else
        {
            // Explains the failure: either there are no samples at all, or no template was
            // available, or the template lacked a meta box needed by a stream that has samples.
            if (video.intValue() == 0 && audio.intValue() == 0)
                System.err.println("Nothing can be salvaged from this file");
            else
                if (useTemplate.get() == null)
                    System.err.println("A template file (a file recorded with the same profile settings) is required to repair this file - use -template option to supply such a file");
                else
                    System.err.println("Your template file did not contain appropriate meta entries - use a better template file");
        }
    }

    /**
     * State shared by buildReconstructedMp4Files, flush and flushAndCloseFile. A non-null mp4
     * means an output file is open, with os writing into out. fileIndex numbers the next output
     * file, and outputFiles records every file created.
     */
    int fileIndex = 1;
    ExclusiveFileStoreFile out;
    Mp4RecoveryProcessor mp4;
    FileStoreOutputStream os;
    List<File> outputFiles;

    /**
     * Rescans the source, skipping its own header and meta boxes because the prepared headers list
     * replaces them. An output file is opened lazily at the first remaining chunk. If any stream's
     * CTS drops below its previous value, for example from 90000 to 1800, the current file is
     * closed, and the next chunk opens a new file that starts again with the same headers.
     */
    private void buildReconstructedMp4Files(long length, Date startTime, List<QBoxDataChunk> headers, long ctsOffset) throws IOException
    {
        outputFiles = new ArrayList<>();
        fileIndex = 1;
        HashMap<Integer, Long> lastCtsByStream = new HashMap<>();
        scanFile(srcFile, qboxChunk ->
        {
            try
            {
                QBoxHeader hdr = qboxChunk.getQboxHeader();
                if (!hdr.isPssHeader() && !hdr.hasSampleMetaInfo())
                {
                    if (hdr.hasSampleCts())
                    {
                        long cts = hdr.getSampleCts();
                        int streamId = hdr.getSampleStreamId();
                        Long lastCts = lastCtsByStream.get(streamId);
                        // The check is made per stream, and an equal CTS does not split the file.
                        // The map is cleared so that the new file starts without history from the
                        // old one.
                        if (lastCts != null && lastCts > cts)
                        {
                            System.out.println("CTS discontinuity in file " + lastCts + "->" + cts);
                            // The split happens before the chunk that jumped back is offered. That
                            // chunk becomes the first sample of the next file, because mp4 is null
                            // by then.
                            flushAndCloseFile();
                            lastCtsByStream.clear();
                        }
                        lastCtsByStream.put(streamId, cts);
                    }
                    if (mp4 == null)
                    {
                        // The length argument is the whole source size narrowed to int; with fixup
                        // allowed the processor sizes its mdat itself and does not read it.
                        mp4 = new Mp4RecoveryProcessor(FileType.MP4, (int) length, startTime, null, true);
                        // Output names take the suffix "-recovered1", "-recovered2" and so on,
                        // counting up from 1 within each call.
                        File f = new File(FileUtil.appendToFilename(srcFile.getPath(), "-recovered" + (fileIndex++)));
                        outputFiles.add(f);
                        out = ExclusiveFileStoreFile.createLocal(f);
                        try
                        {
                            os = out.write();
                        }
                        catch (FileStoreUnavailableException e)
                        {
                            throw new IOException(e);
                        }
                        for (QBoxDataChunk fhdr : headers)
                            mp4.offer(fhdr);
                    }
                    try
                    {
                        if (ctsOffset != 0)
                        {
                            // The CTS is changed in place in the chunk header before it is
                            // offered, so the processor sees the shifted value.
                            if (qboxChunk.getQboxHeader().hasSampleCts())
                                qboxChunk.getQboxHeader().setSampleCts(qboxChunk.getQboxHeader().getSampleCts() + ctsOffset);
                            if (qboxChunk instanceof PssFooterDataChunk)
                            {
                                QBoxPssFooter ftr = ((PssFooterDataChunk) qboxChunk).getPssHeader();
                                Range<Long> range = ftr.getCtsRange();
                                ftr.setCtsRange(new Range<>(range.getStart() - ctsOffset, range.getStop()));
                            }
                        }
                        mp4.offer(qboxChunk);
                    }
                    catch (IOException e)
                    {
                        // Consumer.accept cannot throw checked exceptions, so IOExceptions are
                        // wrapped in Error. The Error leaves scanFile and ends the program through
                        // main's Throwable handler.
                        throw new Error(e);
                    }
                }
                // Flushing after every chunk writes the output as the scan goes, instead of
                // leaving it in the processor.
                flush();
            }
            catch (IOException e)
            {
                throw new Error(e);
            }
        });
        flushAndCloseFile();
    }

    /**
     * endOfChunks lets the processor emit its remaining data and fixups, which flush writes before
     * the streams close. Clearing mp4 makes the next chunk open a new file. When no file is open,
     * the call does nothing.
     */
    private void flushAndCloseFile() throws IOException
    {
        if (mp4 != null)
        {
            mp4.endOfChunks();
            flush();
            mp4 = null;
            IoUtil.close(os, out);
        }
    }

    /**
     * Sequential output is appended first. Each fixup is then written at the absolute offset it
     * carries, looping until its buffer is drained. A write that reports zero or fewer bytes
     * throws, because otherwise the loop would never end.
     */
    private void flush() throws IOException
    {
        if (mp4 != null)
        {
            DataChunk dataChunk;
            while ((dataChunk = mp4.poll()) != null)
                os.write(dataChunk.getData());
            ByteBufferAtOffset bbAtOffset;
            while ((bbAtOffset = mp4.pollFixup()) != null)
            {
                os.position(bbAtOffset.offset);
                while(bbAtOffset.data.hasRemaining())
                {
                    int written = os.write(bbAtOffset.data);
                    if (written <= 0)
                        throw new IOException("Failed to seekably write anything to file");
                }
            }
        }
    }

    /**
     * With a template header, its box is parsed back from the chunk bytes and its fields are kept.
     * Otherwise a fresh header with file version 3 and default standards is used. The stream flags
     * and both times are always overwritten. With a non-null fixOperator, the extra JSON is
     * decoded, its operator is replaced, its opaque configuration is reduced to the breq value
     * alone, and it is re-encoded as UTF-8.
     */
    private PssHeaderDataChunk constructPssHeader(QBoxDataChunk templateHeader, boolean hasVideo, boolean hasAudio, Date recordingStartTime, Date startTime, String fixOperator) throws MalformedQBoxException
    {
        System.out.println("Reconstructing PSS header");
        QBoxPssHeader pssHeader;
        if (templateHeader != null)
        {
            QBox qbox = QBoxReader.readQBoxContainer(templateHeader.getData());
            pssHeader = qbox.getPssHeader();
        }
        else
        {
            pssHeader = new QBoxPssHeader();
            pssHeader.setFileVersion(3);
            if (pssHeader.containsVideoFlag())
                pssHeader.setVStd((short) VideoStd.DV_720P_25.value);
            if (pssHeader.containsAudioFlag())
                pssHeader.setAStd((short) AudioStd.MP2.value);
        }
        pssHeader.setVideoEnabled(hasVideo);
        pssHeader.setAudioEnabled(hasAudio);
        pssHeader.setRecordingStartTimeMillis(recordingStartTime.getTime());
        pssHeader.setFileStartTimeMillis(startTime.getTime());
        if (fixOperator != null)
        {
            QBoxPssHeaderExtraData extraData = pssHeader.decodeExtraData();
            extraData.operator = new DeviceOperatorMetadata(fixOperator, null);
            if (extraData.configurationOpaque != null)
            {
                Boolean breq = extraData.configurationOpaque.breq;
                extraData.configurationOpaque = new DeviceConfigurationMetadata();
                extraData.configurationOpaque.breq = breq;
            }
            
            pssHeader.setJson(MetadataGsonBuilder.createSimpleGson().toJson(extraData).getBytes(StandardCharsets.UTF_8));
        }
        
        QBoxHeader qbh = new QBoxHeader();
        qbh.setBoxSize(pssHeader.getByteLength() + 24);
        qbh.enableBoxFlag(32, true);
        qbh.setVersion(1); 

        QBox headerQbox = new QBox();
        headerQbox.setHeader(qbh);
        headerQbox.setPssHeader(pssHeader);
        // rebuildData must run before getOffsetToNextQBox, because that value sizes the buffer the
        // box is written into.
        headerQbox.rebuildData();
        byte[] headerQboxBytes = new byte[headerQbox.getOffsetToNextQBox()];
        headerQbox.write(headerQboxBytes);
        return new PssHeaderDataChunk(headerQboxBytes, headerQbox);
    }

    /**
     * Reads the file in 64 KiB blocks, trims short reads to their real length, and hands each
     * block to a recovery-mode processor. After every block, it passes on to the handler each
     * complete box the processor can yield, while a box split across blocks waits for the next
     * read. A read of zero bytes only polls.
     */
    private void scanFile(File f, Consumer<QBoxDataChunk> qboxHandler) throws IOException
    {
        System.out.println("Scanning " + f);
        PssQBoxProcessor processor = new PssQBoxProcessor();
        processor.setRecoveryMode(true);
        try (FileInputStream fis = new FileInputStream(f))
        {
            while (true)
            {
                byte[] data = new byte[65536];
                int result = fis.read(data, 0, data.length);
                if (result < 0)
                    return;
                if (result > 0)
                {
                    if (result != data.length)
                        data = Arrays.copyOf(data, result);
                    processor.offer(new DataChunk(data));
                }
                QBoxDataChunk chunk;
                while ((chunk = (QBoxDataChunk) processor.poll()) != null)
                {
                    qboxHandler.accept(chunk);
                }
            }
        }
    }

    /**
     * Offers the whole template in one chunk, then hands each box the recovery-mode processor
     * yields to the handler.
     */
    private void scanData(byte[] srcData, Consumer<QBoxDataChunk> qboxHandler) throws IOException
    {
        System.out.println("Scanning template");
        PssQBoxProcessor processor = new PssQBoxProcessor();
        processor.setRecoveryMode(true);
        processor.offer(new DataChunk(srcData));
        QBoxDataChunk chunk;
        while ((chunk = (QBoxDataChunk) processor.poll()) != null)
        {
            qboxHandler.accept(chunk);
        }
    }

}
