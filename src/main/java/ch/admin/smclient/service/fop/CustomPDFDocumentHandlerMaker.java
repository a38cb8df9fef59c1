/*
 * makeIFDocumentHandler returns a PDF handler whose configurator overrides the custom font lookup,
 * so when FOP configures the handler it receives a collection built by embedFont from two TrueType
 * files on the class path. The fonts are resolved each time a configurator asks, and a missing
 * resource fails that configuration with a FOPException.
 */
package ch.admin.smclient.service.fop;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUris;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.pdf.PDFDocumentHandler;
import org.apache.fop.render.pdf.PDFDocumentHandlerMaker;
import org.apache.fop.render.pdf.PDFRendererConfig.PDFRendererConfigParser;
import org.apache.fop.render.pdf.PDFRendererConfigurator;

/**
 * Makes FOP's PDF document handlers with the fonts of the class path embedded: the font family
 * "Liberation Sans" (regular and bold) from /fonts. PDF/A documents must embed every font, and the
 * FOP factory of the PdfRenderer has no configuration file that could name them.
 */
public class CustomPDFDocumentHandlerMaker extends PDFDocumentHandlerMaker {

    /**
     * Both fonts are registered under this family, so an FO font-family naming exactly this text
     * selects them.
     */
    public static final String FONT_NAME = "Liberation Sans";

    @Override
    public IFDocumentHandler makeIFDocumentHandler(IFContext ifContext) {
        return new PDFDocumentHandler(ifContext) {
            @Override
            public IFDocumentHandlerConfigurator getConfigurator() {
                return new PDFRendererConfigurator(getUserAgent(), new PDFRendererConfigParser()) {
                    @Override
                    protected FontCollection getCustomFontCollection(InternalResourceResolver resolver, String mimeType)
                            throws FOPException {
                        // Capacity 2 matches the two fonts added below; the list is built anew on
                        // every call.
                        List<EmbedFontInfo> fonts = new ArrayList<EmbedFontInfo>(2);
                        fonts.add(embedFont("/fonts/LiberationSans-Regular.ttf", Font.WEIGHT_NORMAL));
                        fonts.add(embedFont("/fonts/LiberationSans-Bold.ttf", Font.WEIGHT_BOLD));
                        return createCollectionFromFontList(resolver, fonts);
                    }
                };
            }
        };
    }

    /**
     * The leading slash makes the resource path absolute from the class-path root rather than
     * relative to this package.
     */
    private static EmbedFontInfo embedFont(String resource, int weight) throws FOPException {
        URL font = CustomPDFDocumentHandlerMaker.class.getResource(resource);
        if (font == null) {
            throw new FOPException("font " + resource + " is not on the class path");
        }
        // Only normal style is registered for each weight, so no italic variant of this family
        // exists here.
        List<FontTriplet> triplets = Collections.singletonList(new FontTriplet(FONT_NAME, Font.STYLE_NORMAL, weight));
        try {
            // Kerning and advanced typographic features are on; the null metrics URI and null
            // sub-font name make FOP read metrics straight from the font file.
            return new EmbedFontInfo(new FontUris(font.toURI(), null), true, true, triplets, null);
        } catch (URISyntaxException e) {
            // Wrapped so that callers see only FOPException from this method.
            throw new FOPException(e);
        }
    }
}
