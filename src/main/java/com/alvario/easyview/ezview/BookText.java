package com.alvario.easyview.ezview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.book.BookController;
import app.charset.TextDecoder;
import app.charset.TextEncoding;
import app.prefs.TextBuilder;
import app.text.TitleItem;
import hangul.HtmlTextUtils;
import html.ControlCodes;
import html.HtmlRenderer;

/**
 * Reads a book into the text view's text: an EPUB's chapters in spine order, an FB2's body, an
 * HTML page, each turned into plain text by the app's HTML renderer; any other file as text.
 * Each chapter (EPUB) or section title (FB2) becomes a title at the offset it starts at.
 */
final class BookText {

    private BookText() {
    }

    static boolean read(Context context, String path, TextBuilder out, List titles, TextArrange arrange) {
        out.reset();
        // a MOBI book is read as the EPUB the app converts it to
        path = app.book.BookItem.resolveConvertedFile(context, null, path);
        String lower = path.toLowerCase(Locale.ROOT);
        try {
            if (lower.endsWith(".epub")) {
                readEpub(context, path, out, titles);
            } else if (lower.endsWith(".fb2")) {
                readFb2(context, path, out, titles);
            } else if (lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".xhtml")) {
                TextBuilder src = new TextBuilder();
                TextDecoder.readFileAs(context, src, path, TextEncoding.ttAuto);
                appendHtml(context, src, path, out);
            } else {
                TextDecoder.readFileAs(context, out, path, TextEncoding.ttAuto);
            }
        } catch (Exception e) {
            return false;
        }
        if (arrange != null) arrange.apply(out);
        return out.size() > 0;
    }

    private static void readEpub(Context context, String path, TextBuilder out, List titles) throws Exception {
        try (ZipFile zip = new ZipFile(path)) {
            String container = entryText(zip, "META-INF/container.xml");
            Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container);
            if (!m.find()) return;
            String opfPath = m.group(1);
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            String opf = entryText(zip, opfPath);
            Map<String, String> manifest = new LinkedHashMap<>();
            Matcher item = Pattern.compile("<item\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(opf);
            while (item.find()) {
                String tag = item.group();
                String id = attr(tag, "id");
                String href = attr(tag, "href");
                if (id != null && href != null) manifest.put(id, href);
            }
            Matcher ref = Pattern.compile("<itemref\\b[^>]*idref\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(opf);
            while (ref.find()) {
                String href = manifest.get(ref.group(1));
                if (href == null) continue;
                String name = base + java.net.URLDecoder.decode(href, "UTF-8");
                String html = entryText(zip, name);
                if (html.isEmpty()) continue;
                int start = out.size();
                appendHtml(context, new TextBuilder(html), name, out);
                if (titles != null && out.size() > start) {
                    titles.add(new TitleItem(start, titleOf(html, out, start)));
                }
            }
        }
    }

    private static void readFb2(Context context, String path, TextBuilder out, List titles) {
        TextBuilder src = new TextBuilder();
        TextDecoder.readFileAs(context, src, path, TextEncoding.ttAuto);
        String xml = src.toString();
        int b = xml.indexOf("<body");
        int e = xml.lastIndexOf("</body>");
        String body = b >= 0 && e > b ? xml.substring(xml.indexOf('>', b) + 1, e) : xml;
        Matcher section = Pattern.compile("<section\\b[^>]*>(.*?)</section>", Pattern.DOTALL).matcher(body);
        boolean any = false;
        while (section.find()) {
            any = true;
            String part = section.group(1);
            int start = out.size();
            appendHtml(context, new TextBuilder(toHtml(part)), path, out);
            Matcher t = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(part);
            if (titles != null && t.find() && out.size() > start) {
                titles.add(new TitleItem(start, plain(t.group(1))));
            }
        }
        if (!any) appendHtml(context, new TextBuilder(toHtml(body)), path, out);
    }

    /** FB2's own tags as the HTML ones they stand for. */
    private static String toHtml(String fb2) {
        return "<html><body>" + fb2.replace("<title>", "<h2>").replace("</title>", "</h2>")
                .replace("<empty-line/>", "<br/>").replace("<emphasis>", "<i>").replace("</emphasis>", "</i>")
                .replace("<strong>", "<b>").replace("</strong>", "</b>") + "</body></html>";
    }

    /** Renders HTML source to text with the app's renderer and appends it without its control codes. */
    private static void appendHtml(Context context, TextBuilder source, String name, TextBuilder out) {
        TextBuilder rendered = new TextBuilder();
        boolean ok = HtmlTextUtils.processText(context, new BookController(), new HtmlRenderer.TextTracker(), rendered, source, "", name, "");
        if (!ok) return;
        int i = 0;
        while (i < rendered.size()) {
            if (ControlCodes.codeAt(rendered, i) == ControlCodes.NONE) {
                out.appendChar(rendered.chars[i]);
                i++;
            } else {
                i += 40;
            }
        }
    }

    private static String titleOf(String html, TextBuilder out, int start) {
        Matcher t = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (t.find() && !plain(t.group(1)).isEmpty()) return plain(t.group(1));
        String text = out.toString().substring(start).trim();
        int nl = text.indexOf('\n');
        return nl < 0 ? text : text.substring(0, nl).trim();
    }

    private static String plain(String html) {
        return HtmlTextUtils.unescape(html.replaceAll("<[^>]*>", ""), true).trim();
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String entryText(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return "";
        try (InputStream in = zip.getInputStream(e)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            return bytes.toString("UTF-8");
        }
    }
}
