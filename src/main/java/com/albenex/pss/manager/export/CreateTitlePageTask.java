/*
 * Builds a still title-page image and encodes it as a ten-second video segment with ffmpeg. The
 * constructor works out the visible area from the target format, then loads the bundled background
 * and scales it to that area. getTitlePageImage copies that background and scales drawing from the
 * fixed 715x536 canvas to the visible area. It then lets the subclass's renderText draw before
 * writing a PNG, which doRun loops with silent audio, pads to the full output resolution and
 * encodes. Subclasses draw through the shared helpers: aligned header fields, wrapped plain text,
 * or HTML built from a FreeMarker template and Markdown.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ffmpeg.AvUtil;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.text.AttributedString;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Task to create a title page as an image file.
 */
public abstract class CreateTitlePageTask extends VideoSegmentProducerTask {
	private static final Log LOG = Log.makeLog();

	/**
	 * Segment length handed to the superclass constructor; doRun passes the same number to
	 * ffmpeg's -t option.
	 */
	private static final int TITLE_SCREEN_TIME = 10;

	/**
	 * Logical canvas that all text layout uses; renderToFile scales it to the visible area, so
	 * subclasses work in 715x536 units whatever the output resolution.
	 */
	protected static final Dimension EFFECTIVE_RENDER_RESOLUTION = new Dimension( 715, 536 );

	/**
	 * The path is built from the package name, so the PNG must sit beside this class in the same
	 * package directory on the classpath.
	 */
	private static final URL EXPORT_BACKGROUND = CreateTitlePageTask.class
			.getResource( "/" + CreateTitlePageTask.class.getPackage().getName().replace( '.', '/' ) + "/dvd-background.png" );

	/**
	 * Margin in canvas units, used left of every text line and on all four sides of the HTML
	 * label.
	 */
	protected static final int TEXT_BORDER = 32;

	/**
	 * Background already scaled to visibleArea; renderToFile draws only on a copy of it.
	 */
	protected BufferedImage backgroundImage;

	protected TargetVideoFormat targetFormat;

	protected Rectangle visibleArea;

	protected UiBundle.Accessor uiBundle;

	/**
	 * Constructs a new create title page task
	 * 
	 * @param helper export task helper
	 * @param targetFormat target video format for the export
	 */
	protected CreateTitlePageTask( ExportTaskHelper helper, TargetVideoFormat targetFormat ) {
		super( helper, "Creating title page", TITLE_SCREEN_TIME, targetFormat, 0.5, targetFormat.getStillImageSizeFactor() );

		this.targetFormat = targetFormat;
		// This area sets the background size, the drawing scale in renderToFile and the padding in
		// doRun.
		visibleArea = targetFormat.getTargetAreaForAction( EFFECTIVE_RENDER_RESOLUTION );
		uiBundle = helper.getUiBundle();

		// Must come after visibleArea is set, because setBackgroundImage scales to its width and
		// height.
		getBackgroundImage();
	}

	/**
	 * Reads the background image from resources.
	 */
	protected final void getBackgroundImage() {
		try {
			Image image = ImageIO.read( EXPORT_BACKGROUND );
			setBackgroundImage( image );
		} catch ( Exception e ) {
			// A failure is only logged, so construction completes with backgroundImage left unset.
			LOG.error( e, "Error reading export title page background" );
		}
	}

	/**
	 * Sets the background image
	 * 
	 * @param backgroundImage background image to use for title page.
	 */
	private final void setBackgroundImage( Image backgroundImage ) {
		Image image = backgroundImage.getScaledInstance( visibleArea.width, visibleArea.height, Image.SCALE_SMOOTH );
		this.backgroundImage = new BufferedImage( visibleArea.width, visibleArea.height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = this.backgroundImage.createGraphics();
		// The target has no alpha channel, so transparent pixels of the resource are filled black.
		g.drawImage( image, 0, 0, Color.BLACK, null );
		g.dispose();
	}

	@Override
	protected void doRun() throws InterruptedException, IOException {
		File image = getTitlePageImage();
		File mpegFile = segment.getTargetFile( "title", targetFormat.getFileExtension() );

		// The PNG is only visibleArea-sized, so a pad filter built from the full target resolution
		// and that area brings each frame up to output size.
		String filters = AvUtil.AvFilter.pad( targetFormat.getResolution(), visibleArea ).toString();

		ExportFfmpegCommand ffmpeg = mkFfmpegCommand();

		// -loop 1 repeats the single PNG as an endless input, anullsrc adds a silent 8 kHz audio
		// input, and -shortest with -t 10 bound the output to ten seconds.
		ffmpeg.add( "-loop", "1" );
		ffmpeg.inputSingleFile( image );
		ffmpeg.add( "-f", "lavfi", "-i", "anullsrc=sample_rate=8000", "-shortest", "-vf", filters, "-t", "10" );
		ffmpeg.addAll( targetFormat.getFfmpegOutputOptions() );
		ffmpeg.outputFile( mpegFile );

		ffmpeg.run();
	}

	/**
	 * Makes an image to put a job's title and meant to be shown for a few seconds at the start of export (or replication file).
	 * 
	 * @return The image file
	 * @throws IOException
	 */
	public File getTitlePageImage() throws IOException {
		File image = getExportTempFile( "title", ".png" );
		// The template flag is false when the profile has no title page template, which also keeps
		// the field access off a null.
		var useTemplate = helper.getJob().getProfile().getExportTitlePageTemplate() != null
				&& helper.getJob().getProfile().getExportTitlePageTemplate().useTemplateForTitlePage;
		renderToFile( image, helper.getTitlePageFont(), useTemplate );
		return image;
	}

	/**
	 * Renders the title page image to a file.
	 * 
	 * @param file output file
	 * @throws IOException error during rendering
	 */
	protected void renderToFile( File file, Font titleFont, boolean useTemplate ) throws IOException {
		// Copies the raster so drawing never changes the cached background and the page can be
		// rendered again.
		BufferedImage image = new BufferedImage( backgroundImage.getColorModel(),
				backgroundImage.copyData( null ), backgroundImage.isAlphaPremultiplied(), null );

		Graphics2D g = image.createGraphics();
		// Example: a 660x500 visible area gives scales of 660/715 ≈ 0.92 and 500/536 ≈ 0.93, so
		// canvas coordinates fit the image.
		g.scale( ( double ) visibleArea.width / EFFECTIVE_RENDER_RESOLUTION.width,
				( double ) visibleArea.height / EFFECTIVE_RENDER_RESOLUTION.height );

		g.setBackground( Color.BLACK );
		g.setColor( Color.WHITE );
		g.setFont( titleFont );
		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
		renderText( g, titleFont, useTemplate );
		g.dispose();

		ImageIO.write( image, "png", file );
	}

	/**
	 * Draws in canvas units with font, colour and text hints already set; renderToFile disposes
	 * the graphics afterwards.
	 */
	protected abstract void renderText( Graphics2D g, Font titleFont, boolean useTemplate ) throws IOException;

	protected static String formatTimestamp( UiBundle.Accessor uiBundle, Date timestamp ) {
		// A null timestamp shows the localized unknown text instead of a date.
		return ( timestamp == null ? uiBundle.getString( UiBundle.Key.ExportUnknown ) : uiBundle.formatLongDateTimeSecs( timestamp ) );
	}

	/**
	 * Right-aligns each header so all headers end at TEXT_BORDER + maxHeaderAdvance, where the
	 * value text starts; e.g. advance 120 and header width 80 put the header at x=72 and the text
	 * at x=152. The next y uses the header's metrics, not the value's.
	 */
	protected int renderField( Graphics2D g, TextLayout header, float maxHeaderAdvance, int y, String text ) {
		y += ( int ) header.getAscent();
		header.draw( g, TEXT_BORDER + maxHeaderAdvance - header.getAdvance(), y );
		g.drawString( text, TEXT_BORDER + maxHeaderAdvance, y );
		y += ( int ) ( header.getDescent() + header.getLeading() );
		return y;
	}

	/**
	 * Wraps each newline-separated line to 715 - 2*32 = 651 units and advances y by truncated
	 * ascent, descent and leading; an empty line adds only gap. Returns the y below the last line.
	 */
	protected int renderText( Graphics2D g, FontRenderContext frc, int y, int gap, String text, Font titleFont ) {
		for ( String line : text.split( "\n" ) ) {
			if ( !line.isEmpty() ) {
				AttributedString styledText = new AttributedString( line );
				styledText.addAttribute( TextAttribute.FONT, titleFont );
				LineBreakMeasurer lbm = new LineBreakMeasurer( styledText.getIterator(), frc );
				// Each nextLayout takes as many characters as fit in the width, so the loop ends
				// once the whole line is consumed.
				while ( lbm.getPosition() < line.length() ) {
					TextLayout tl = lbm.nextLayout( EFFECTIVE_RENDER_RESOLUTION.width - 2 * TEXT_BORDER );
					y += ( int ) tl.getAscent();
					tl.draw( g, TEXT_BORDER, y );
					y += ( int ) ( tl.getDescent() + tl.getLeading() );
				}
			} else
				y += gap;
		}
		return y;
	}

	/**
	 * A JLabel whose text starts with <html> renders it as HTML; it has no container, so setSize
	 * gives it the bounds to lay out in. With the border, the content area is 651 by 408 units.
	 */
	protected void renderText( Graphics2D g, String text, Font titleFont ) {
		JLabel textLabel = new JLabel( text );
		textLabel.setFont( titleFont );
		textLabel.setForeground( Color.white );
		textLabel.setSize( new Dimension( EFFECTIVE_RENDER_RESOLUTION.width, EFFECTIVE_RENDER_RESOLUTION.height - 2 * TEXT_BORDER ) );
		textLabel.setBorder( BorderFactory.createEmptyBorder( TEXT_BORDER, TEXT_BORDER, TEXT_BORDER, TEXT_BORDER ) );
		textLabel.setVerticalAlignment( SwingConstants.TOP );
		textLabel.setVerticalTextPosition( SwingConstants.TOP );
		textLabel.paint( g );
	}

	/**
	 * Renders the title page content template with the given data
	 * 
	 * @param data the content to render the template with
	 * 
	 * @return the rendered template
	 * @throws IOException error during rendering
	 */
	protected String renderTemplate( Map<String,Object> data, Template template ) throws IOException {
		try ( StringWriter out = new StringWriter() ) {
			template.process( data, out );
			return out.toString();
		} catch ( TemplateException e ) {
			// Template errors are logged through the helper and rethrown as IOException, so
			// callers handle a single exception type.
			helper.logTemplateError( e.getMessage() );
			throw new IOException( "There was a problem rendering the title page. " + e.getMessage(), e );
		}
	}

	protected String parseTemplateText( String templateText ) {
		// The same extension list goes to parser and renderer so that parsed table nodes are
		// rendered as HTML tables.
		List<Extension> extensions = Collections.singletonList( TablesExtension.create() );
		Parser parser = Parser.builder().extensions( extensions ).build();
		Node document = parser.parse( templateText );
		HtmlRenderer renderer = HtmlRenderer.builder().extensions( extensions ).build();
		return String.format( "<html><div style=\"text-align: justify;\">%s</div></html>", renderer.render( document ) );
	}

}
