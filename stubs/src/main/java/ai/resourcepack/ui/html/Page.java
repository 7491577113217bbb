package ai.resourcepack.ui.html;

import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Stand-in for the MCGUI renderer's HTML page: the document parsed with jsoup. */
public record Page(Document document) {
    public static Page of(String html, Path base, Loader loader) { return new Page(Jsoup.parse(html, base.toUri().toString())); }

    /** Where a page's resources may come from; the stand-in draws no images, so it only keeps them. */
    public record Loader(boolean remote, Path cache) {}
}
