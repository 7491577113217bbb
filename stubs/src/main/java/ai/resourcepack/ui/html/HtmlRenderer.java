package ai.resourcepack.ui.html;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

import ai.resourcepack.ui.html.css.Selector;

/**
 * Stand-in for the MCGUI HTML renderer. It does not lay out CSS: the page's first heading stands
 * fixed at the top, and each element carrying data-slot or data-pick becomes one row below it, in
 * document order, scrolled by the given offset. Sizes are in layout units, pixels divided by scale.
 * The image carries its heading, scroll and row labels (with their pixel boxes; a row of class
 * selected says so) as properties, which the stand-in canvas lists on the console.
 */
public final class HtmlRenderer {
    private static final double HEAD = 40, ROW = 24, MARGIN = 16;

    private HtmlRenderer() {}

    public static Frame render(Page page, int width, int height, double scale, double scroll, Selector.State state) {
        List<Element> rows = page.document().select("[data-slot],[data-pick]");
        double wide = width / scale, high = height / scale;
        double max = Math.max(0, rows.size() * ROW - (high - HEAD));
        double offset = Math.max(0, Math.min(max, scroll));
        Element h1 = page.document().selectFirst("h1");
        String heading = h1 == null ? page.document().title() : h1.text();
        Map<Rectangle, String> labels = new LinkedHashMap<>();
        Hashtable<String, Object> properties = new Hashtable<>(Map.of("heading", heading,
                "scroll", Math.round(offset) + " of " + Math.round(max), "labels", labels));
        ColorModel model = ColorModel.getRGBdefault();
        BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, properties);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x06, 0x1c, 0x16)); g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (int) (18 * scale)));
        g.setColor(new Color(0xf1, 0xd7, 0x97)); g.drawString(heading, (int) (MARGIN * scale), (int) (28 * scale));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) (12 * scale)));
        g.setClip(0, (int) (HEAD * scale), width, height);
        for (int i = 0; i < rows.size(); i++) {
            double top = HEAD + i * ROW - offset;
            if (top + ROW / 2 < HEAD || top + ROW / 2 >= high) continue;
            Element row = rows.get(i);
            String text = String.join(" · ", row.stream().flatMap(e -> e.textNodes().stream()).map(t -> t.text().strip()).filter(t -> !t.isEmpty()).toList());
            Rectangle box = new Rectangle((int) (MARGIN * scale), (int) (top * scale), (int) ((wide - 2 * MARGIN) * scale), (int) ((ROW - 2) * scale));
            g.setColor(new Color(0x18, 0x3b, 0x2b)); g.fill(box);
            g.setColor(new Color(0xe9, 0xdf, 0xc1)); g.drawString(text, box.x + (int) (8 * scale), box.y + (int) (16 * scale));
            labels.put(box, text + (row.hasAttr("data-slot") ? " [slot " + row.attr("data-slot") : " [pick " + row.attr("data-pick")) + "]"
                    + (row.hasClass("selected") ? " selected" : ""));
        }
        g.dispose();
        return new Frame(image, rows, wide, high, offset, max);
    }

    /** One drawn page: its image, and its rows for hit tests in layout units. */
    public record Frame(BufferedImage image, List<Element> rows, double width, double height, double scroll, double maxScroll) {
        public Element elementAt(double x, double y) {
            if (x < MARGIN || x >= width - MARGIN || y < HEAD || y >= height) return null;
            int i = (int) Math.floor((y - HEAD + scroll) / ROW);
            return i < rows.size() ? rows.get(i) : null;
        }
    }
}
