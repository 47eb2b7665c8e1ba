/*
 * Builds one shared, sorted table of HTML entity names, each paired with the single character that
 * replaces it, and looks entities up at a given position of a TextBuilder. load decodes a
 * newline-separated, '='-delimited asset once into the static list, adds &nbsp; as a space, and
 * sorts the list with compareEntities. findEntity then searches that list, by binary search or,
 * when ignoring case, by a linear scan. No lookup can succeed before load has run.
 */
package html;

import android.content.Context;
import android.os.Build;

import app.catalog.AssetText;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * HTML 实体：加载并排序实体映射，通过二分查找匹配 &nbsp; 等实体。
 */
public class HtmlEntity
{

    /**
     * Entity text compared against the content at the lookup position; firstChar is the character
     * that stands for it.
     */
    public char[] nameChars;
    public int nameLength;
    public char firstChar;
    /**
     * Built by load and shared by every lookup; while null, load knows it has not run yet and
     * lookups return null early.
     */
    private static List entities;



    /**
     * The indexOfChars result is read as a three-way comparison of the entity name against the
     * content at index: zero is a match, negative moves the search to the lower half, positive to
     * the upper. This only holds because load sorted the list with compareEntities, which makes
     * the same call. Example with 5 entries: mid is 2, a negative result sets end to 1, the next
     * mid is 0, and so on until start passes end.
     */
    private static HtmlEntity binarySearchEntity(List sorted, TextBuilder content, int index, boolean ignoreCase)
    {
        int start;
        int end;
        int mid;
        HtmlEntity entity;
        long match;

        if ( sorted == null )
            return null;
        if ( content.chars[index] != '&' )
            return null;

        if ( index >= content.size() )
            return null;

        // The list is sorted case-sensitively, so a case-insensitive lookup scans it in order.
        if ( ignoreCase ) {
            for ( int i = 0; i < sorted.size(); i++ ) {
                entity = (HtmlEntity)sorted.get(i);
                if ( TextBuilder.indexOfChars(content.chars, index, content.size(), entity.nameChars, entity.nameLength, true) == 0 )
                    return entity;
            }
            return null;
        }

        start = 0;
        end = sorted.size() - 1;
        while ( start <= end ) {
            mid = (start + end) / 2;
            entity = (HtmlEntity)sorted.get(mid);
            match = TextBuilder.indexOfChars(content.chars, index, content.size(), entity.nameChars, entity.nameLength, ignoreCase);
            if ( match == 0 )
                return entity;
            if ( match < 0 )
                end = mid - 1;
            else
                start = mid + 1;
        }
        return null;
    }

    public static HtmlEntity ofEntity(String value, char ch)
    {
        HtmlEntity ent = new HtmlEntity();
        ent.nameChars = TextBuilder.stringToChars(value);
        ent.nameLength = ent.nameChars.length;
        ent.firstChar = ch;
        return ent;
    }

    /**
     * Returns null until load has run.
     */
    public static HtmlEntity findEntity(TextBuilder content, int index, boolean ignoreCase)
    {
        return binarySearchEntity(entities, content, index, ignoreCase);
    }

    /**
     * Loads the entity table only once. If the asset fails to load, the table holds just &nbsp;.
     */
    public static void load(Context context)
    {
        if ( entities != null )
            return;

        TextBuilder content = new TextBuilder();
        KeyValueStore entity = new KeyValueStore();

        try {
            if ( AssetText.decodeAssetInto(context, "han/html_entity.eza", content) ) {
                entity.parseCharsRange(content.toCharArray(), content.size(), '\n', '=');
            }
        }
        catch ( Exception e ) { }

        entities = new ArrayList();
        for ( int i = 0; i < entity.size(); i++ ) {
            // Any "&nbsp;" entry from the file is skipped so that the single entry added below,
            // mapped to a plain space, is the only one.
            if ( ! entity.keyAt(i).equals("&nbsp;") ) {
                // Only the first character of the trimmed value is kept, and entries whose value
                // trims to empty are dropped.
                String value = entity.getValueAt(i).trim();
                if ( ! value.isEmpty() )
                    entities.add(ofEntity(entity.keyAt(i), value.charAt(0)));
            }
        }
        entities.add(ofEntity("&nbsp;", ' '));

        Comparator<HtmlEntity> ordering = (a, b) -> compareEntities(a, b);

        // List.sort exists only from API level 24, so older devices use Collections.sort with the
        // same ordering.
        if ( Build.VERSION.SDK_INT >= 24 )
            entities.sort(ordering);
        else
            Collections.<HtmlEntity>sort(entities, ordering);
    }

    private static int compareEntities(HtmlEntity a, HtmlEntity b)
    {
        return TextBuilder.indexOfChars(a.nameChars, 0, a.nameLength, b.nameChars, b.nameLength, false);
    }
}
