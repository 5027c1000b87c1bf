package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Label provider through which {@link PrettyTreeViewer} measures and paints its rows: a title
 * and a subtitle on one line, a description below them, the row image from
 * {@link #getImage(Object)} and an optional action image at the right edge.
 * <p>
 * 
 * Callers subclass it. A null text, font, image or action is drawn as absent, so those are the
 * defaults; the rest only the caller can know.
 * 
 */
public abstract class PrettyTreeLabelProvider extends ColumnLabelProvider {

    /**
     * The viewer creates an image of this size to size the first row, so it is never zero.
     */
    public abstract Point getDefaultImageSize();

    /**
     * The smallest row height, before the vertical margins are added.
     */
    public abstract int getHeightHint();

    public String getTitle(Object element) {
        return null;
    }

    public String getSubtitle(Object element) {
        return null;
    }

    public String getDescription(Object element) {
        return null;
    }

    /**
     * Null keeps the tree's font, likewise for the subtitle and description fonts.
     */
    public Font getTitleFont(Object element) {
        return null;
    }

    public Font getSubtitleFont(Object element) {
        return null;
    }

    public Font getDescriptionFont(Object element) {
        return null;
    }

    /**
     * The image drawn at the right edge of the row. Null shows none.
     */
    public Image getActionImage(Object element) {
        return null;
    }

    /**
     * Run when the action image is clicked. Null runs nothing.
     */
    public IAction getAction(Object element) {
        return null;
    }

    /**
     * Whether the action image shows on the row while it is selected.
     */
    public abstract boolean actionIsEnabled(Object element);

    /**
     * Whether the action image shows on the row whether or not it is selected.
     */
    public abstract boolean shouldAlwaysDisplayAction(Object element);
}
