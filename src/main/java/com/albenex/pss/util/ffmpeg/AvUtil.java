package com.albenex.pss.util.ffmpeg;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds ffmpeg filter graphs (the -filter_complex argument): input files and their streams,
 * chains of filters joined by links, and the graph as text.
 */
public class AvUtil {

    /** Quotes a value for a filter argument if it holds characters that the graph syntax uses. */
    static String quote(String value) {
        if (value == null) {
            return "";
        }
        for (char c : value.toCharArray()) {
            if (":\\'[],;=".indexOf(c) >= 0 || Character.isWhitespace(c)) {
                return "'" + value.replace("'", "'\\''") + "'";
            }
        }
        return value;
    }

    /** An argument of a filter: a value, or a named value (name=value). */
    public static class AvFilterArg {
        private final String name;
        private final String value;

        public AvFilterArg(String value) {
            this(null, value);
        }

        public AvFilterArg(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name == null ? quote(value) : name + "=" + quote(value);
        }
    }

    /** A filter with its arguments, written "name=arg1:arg2". */
    public static class AvFilter {
        private final String name;
        private final List<String> args = new ArrayList<>();

        public AvFilter(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        public AvFilter addArg(AvFilterArg arg) {
            args.add(arg.toString());
            return this;
        }

        public AvFilter addArgs(AvFilterArg... newArgs) {
            for (AvFilterArg a : newArgs) {
                addArg(a);
            }
            return this;
        }

        /** An argument given as it is, such as "shortest=1" or "N/TB". */
        public AvFilter addArg(String arg) {
            args.add(arg);
            return this;
        }

        public AvFilter addArg(long arg) {
            args.add(Long.toString(arg));
            return this;
        }

        public AvFilter addArg(double arg) {
            args.add(Double.toString(arg));
            return this;
        }

        /** De-interlacing (yadif). */
        public static AvFilter deinterlace() {
            return new AvFilter("yadif");
        }

        /** Removing block artefacts. */
        public static AvFilter deblock() {
            return new AvFilter("deblock");
        }

        /** Scaling to the size. */
        public static AvFilter resize(Dimension size) {
            return new AvFilter("scale").addArg(size.width).addArg(size.height);
        }

        /** Padding (black) to the total size, the picture placed at the area's position. */
        public static AvFilter pad(Dimension total, Rectangle area) {
            return new AvFilter("pad").addArg(total.width).addArg(total.height).addArg(area.x).addArg(area.y)
                    .addArg("black");
        }

        @Override
        public String toString() {
            return args.isEmpty() ? name : name + "=" + String.join(":", args);
        }
    }

    /** A stream between filters, or of an input file, by its label. */
    public static class AvFilterLink {
        private final String label;

        AvFilterLink(String label) {
            this.label = label;
        }

        /** The link as the argument of a -map option. */
        public String toMapName() {
            return "[" + label + "]";
        }

        @Override
        public String toString() {
            return "[" + label + "]";
        }
    }

    /** An input file (the n-th -i argument) and its streams. */
    public static class AvFileInputFile {
        private final int index;

        AvFileInputFile(int index) {
            this.index = index;
        }

        /** The file's video stream. */
        public AvFilterLink getVideo() {
            return new StreamLink(index + ":v");
        }

        /** The file's audio stream with the index, or its first one if the index is null. */
        public AvFilterLink getAudio(Integer streamIndex) {
            return new StreamLink(index + ":a" + (streamIndex == null ? "" : ":" + streamIndex));
        }
    }

    /** A stream of an input file, mapped by its specifier without brackets. */
    private static class StreamLink extends AvFilterLink {
        private final String specifier;

        StreamLink(String specifier) {
            super(specifier);
            this.specifier = specifier;
        }

        @Override
        public String toMapName() {
            return specifier;
        }
    }

    /** Filters applied one after the other to input links, giving one output link. */
    public static class AvFilterChain {
        private final AvFilterGraph graph;
        private final List<AvFilterLink> inputs;
        private final List<AvFilter> filters = new ArrayList<>();
        private AvFilterLink out;

        AvFilterChain(AvFilterGraph graph, List<AvFilterLink> inputs) {
            this.graph = graph;
            this.inputs = inputs;
        }

        public AvFilterChain add(AvFilter filter) {
            filters.add(filter);
            graph.filterAdded();
            return this;
        }

        /** The chain's output, labelled so that it can feed another chain or be mapped. */
        public AvFilterLink getOutLink() {
            if (out == null) {
                out = new AvFilterLink(graph.newLabel());
            }
            return out;
        }

        boolean isEmpty() {
            return filters.isEmpty();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (AvFilterLink in : inputs) {
                sb.append(in);
            }
            if (filters.isEmpty()) {
                sb.append("null");
            } else {
                for (int i = 0; i < filters.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(filters.get(i));
                }
            }
            if (out != null) {
                sb.append(out);
            }
            return sb.toString();
        }
    }

    /** A whole filter graph: its input files and its chains, in the order made. */
    public static class AvFilterGraph {
        private final List<AvFilterChain> chains = new ArrayList<>();
        private int files;
        private int labels;
        private int filterCount;

        public AvFileInputFile newFile() {
            return new AvFileInputFile(files++);
        }

        public AvFilterChain newChain(AvFilterLink... inputs) {
            AvFilterChain chain = new AvFilterChain(this, new ArrayList<>(Arrays.asList(inputs)));
            chains.add(chain);
            return chain;
        }

        void filterAdded() {
            filterCount++;
        }

        String newLabel() {
            return "out" + (labels++);
        }

        /**
         * The name that ffmpeg gives a filter parsed from the graph ("Parsed_name_n", n counting
         * every filter of the graph from 0), for the filter that will be added after offset more
         * filters; commands (sendcmd) address the filter by it.
         */
        public String getFilterInstanceName(String filterName, int offset) {
            int index = filterCount + offset;
            for (int i = 0; i < chains.size() - 1; i++) {
                if (chains.get(i).isEmpty()) {
                    index++;
                }
            }
            return "Parsed_" + filterName + "_" + index;
        }

        public boolean isEmpty() {
            for (AvFilterChain c : chains) {
                if (!c.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (AvFilterChain c : chains) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
