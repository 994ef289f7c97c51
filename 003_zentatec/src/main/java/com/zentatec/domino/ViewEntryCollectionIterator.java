package com.zentatec.domino;

import java.util.logging.Logger;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * This class provides iteration of a collection of ViewEntry objects.
 * It makes sure to recycle objects as is appropriate and it is much cleaner than the standard
 * ViewEntry retrieval code.
 *
 */
public class ViewEntryCollectionIterator
{
    /**
     * Used to log stuff.
     */
    private static Logger logger = Logger.getLogger("com.zentatec.domino.ViewEntryCollectionIterator");

    private ViewEntryCollection vec;
    private View view;
    private ViewEntry currentViewEntry;
    private Document currentDocument;
    private boolean keepCurrentViewEntry;
    private boolean keepCurrentDocument;

    /**
     * The first advance uses getFirstEntry and every later one uses getNextEntry.
     */
    private boolean firstEntry = true;

    /**
     * No view is held, so recycle() frees only the collection and the current objects.
     */
    public ViewEntryCollectionIterator(ViewEntryCollection vec)
    {
        this.vec = vec;
    }

    public ViewEntryCollectionIterator(View view) throws NotesException
    {
        this.view = view;
        // With a null view the collection stays null and every advance returns null.
        if (view != null)
            this.vec = view.getAllEntries();
    }

    // Advance to the next view entry and return it.
    // If the previous entry has been kept, its state is not destroyed.
    public ViewEntry nextViewEntry() throws NotesException
    {
        if (vec == null)
            return null;

        ViewEntry temp;

        if (firstEntry)
            temp = vec.getFirstEntry();
        else
            temp = vec.getNextEntry();

        firstEntry = false;

        // The next entry is fetched before the current one is recycled, because the collection
        // navigates from the current entry.
        recycleCurrentObjects();

        currentViewEntry = temp;
        return currentViewEntry;
    }

    // Advance to the next view entry and return its document.
    // If the previous objects have been kept, their state is not destroyed.
    public Document nextDocument() throws NotesException
    {
        // Advance to the next view entry and recycle any previous objects we may have.
        nextViewEntry();

        // Now get the document for this view entry.
        if (currentViewEntry != null)
            currentDocument = currentViewEntry.getDocument();

        return currentDocument;
    }

    /**
     * A kept entry is no longer tracked here, so the caller must recycle it.
     */
    public void keepViewEntry()
    {
        keepCurrentViewEntry = true;
    }

    public void keepDocument()
    {
        keepCurrentDocument = true;
    }

    // Do some clean up when you're done here.
    public void recycle()
    {
        recycleCurrentObjects();

        DominoUtils.safeRecycle(vec);
        vec = null;

        DominoUtils.safeRecycle(view);
        view = null;
    }

    /**
     * The keep flags cover only the current objects and are reset here, so the next entry is
     * recycled unless it is kept again.
     */
    private void recycleCurrentObjects()
    {
        if (!keepCurrentDocument)
            DominoUtils.safeRecycle(currentDocument);
        currentDocument = null;

        if (!keepCurrentViewEntry)
            DominoUtils.safeRecycle(currentViewEntry);
        currentViewEntry = null;

        keepCurrentViewEntry = false;
        keepCurrentDocument = false;
    }
}
