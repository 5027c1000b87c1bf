package com.privavik.pulse.client.common.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Custom TreeViewer implementation that allows fancy drawing via specialized
 * label and content providers.
 * <p>
 * 
 * The custom label provider is used to provide customized item content drawing 
 * what includes label text, icons and affordances (like buttons), which are associated 
 * with the content from the content provider. Custom label provider may define text 
 * and icon for each column separately. The default sizing mechanism is support by 
 * the fact that label provider is queried for the default icon dimensions. 
 * 
 */
public class PrettyTreeViewer extends TreeViewer {

    public static final int VERTICAL_MARGIN = 2;

    public static String ICONS = "icons/";

    public static String EXPAND_ACTION = ICONS + "expand.gif";

    public static String COLLAPSE_ACTION = ICONS + "collapse.gif";

    private boolean workaroundSWTBug207901;

    private boolean workaroundWindowsSizeBug;

    private Image collapse;

    private Image expand;

    private PrettyMouseListener mouseListener;

    public PrettyTreeViewer(Composite parent, int style) {
        // SWT.FULL_SELECTION is always added to the caller's style.
        super(parent, style | SWT.FULL_SELECTION);

        // image disposal
        getControl().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                disposeImages();
            }
        });

        workaroundSWTBug207901 = true;
        workaroundWindowsSizeBug = true;

        Tree tree = getTree();
        mouseListener = new PrettyMouseListener(this);
        tree.addMouseMoveListener(mouseListener);
        tree.addMouseListener(mouseListener);
        // scrolling moves the rows away from their stored action image bounds, so they are
        // dropped and the rows in view are painted again
        tree.getVerticalBar().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                mouseListener.resetImageBoundsMap();
                getTree().redraw();
            }
        });

        // add the custom paint listener
        PrettyPaintListener paintListener = new PrettyPaintListener(this, getExpandImage(),
                getCollapseImage(), mouseListener);
        tree.addListener(SWT.MeasureItem, paintListener);
        tree.addListener(SWT.PaintItem, paintListener);
        tree.addListener(SWT.EraseItem, paintListener);

        // redraw the whole tree asynchronously after a resize
        tree.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent event) {
                if (event.widget instanceof Control) {
                    final Tree control = (Tree) event.widget;
                    control.getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            control.redraw();
                        }
                    });
                }
            }
        });
    }

    /**
     * Safe to call more than once, because each field is nulled after disposal.
     */
    protected void disposeImages() {
        if (expand != null) {
            expand.dispose();
            expand = null;
        }
        if (collapse != null) {
            collapse.dispose();
            collapse = null;
        }
    }

    /**
     * Loaded once and cached until disposeImages.
     */
    private Image getExpandImage() {
        if (expand == null) {
            expand = loadImage(EXPAND_ACTION);
        }
        return expand;
    }

    private Image getCollapseImage() {
        if (collapse == null) {
            collapse = loadImage(COLLAPSE_ACTION);
        }
        return collapse;
    }

    /**
     * Never returns null. A missing entry or a failed read yields a 16x16 red square, so painting
     * can always take the image's bounds.
     */
    private Image loadImage(String name) {
        final URL entry = Platform.getBundle("com.privavik.pulse.client.common.ui.win32").getEntry(name);
        Display display = getControl().getDisplay();
        if (entry != null) {
            InputStream stream = null;
            try {
                stream = entry.openStream();
                return new Image(display, stream);
            } catch (IOException e) {
                // ignore
            } finally {
                // The stream is closed whether or not decoding succeeds. A failure to close is
                // ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // show a red square if we couldn't load the image
        Rectangle bounds = new Rectangle(0, 0, 16, 16);
        Image image = new Image(display, bounds);
        GC gc = new GC(image);
        gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
        gc.fillRectangle(bounds);
        gc.dispose();

        return image;
    }

    @Override
    protected void handleTreeCollapse(TreeEvent event) {
        // when the tree is collapsed, the stored action image bounds
        // must be reset so the hand cursor isn't shown at stale positions.
        mouseListener.resetImageBoundsMap();

        super.handleTreeCollapse(event);
    }

    @Override
    protected void inputChanged(Object input, Object oldInput) {
        // Stored bounds belong to the old rows and are cleared before the new input is shown.
        mouseListener.resetImageBoundsMap();
        super.inputChanged(input, oldInput);

        // Only when nothing is selected, the first root element is selected. It is sorted first
        // with the viewer's comparator, so it matches the top row.
        if (workaroundSWTBug207901) {
            ISelection selection = getSelection();
            if (selection == null || selection.isEmpty()) {
                ITreeContentProvider provider = (ITreeContentProvider) getContentProvider();
                final Object[] elements = provider.getElements(input);
                ViewerComparator comparator = getComparator();
                if (comparator != null && input != null) {
                    comparator.sort(this, elements);
                }
                // Null or empty root elements leave the selection empty.
                if (elements != null && elements.length > 0) {
                    setSelection(new StructuredSelection(elements[0]));
                }
            }
        }

        // Workaround for Windows item sizing bug
        if (workaroundWindowsSizeBug && getTree().getItemCount() > 0) {
            TreeItem item = getTree().getItem(0);
            // Null when the label provider is not a PrettyTreeLabelProvider. The item is then only
            // set to a null image.
            Image image = createDefaultImage();
            item.setImage(image);
            item.setImage((Image) null);
            if (image != null) {
                // The image is disposed only after it has been removed from the item.
                image.dispose();
            }
            workaroundWindowsSizeBug = false;
        }

    }

    /**
     * Sized from PrettyTreeLabelProvider.getDefaultImageSize. The caller owns the returned image
     * and must dispose it.
     */
    private Image createDefaultImage() {
        IBaseLabelProvider provider = getLabelProvider();
        if (provider instanceof PrettyTreeLabelProvider) {
            Point size = ((PrettyTreeLabelProvider)provider).getDefaultImageSize();
            return new Image(getTree().getDisplay(), size.x, size.y);
        }
        return null;
    }

    private static final class PrettyMouseListener implements MouseListener, MouseMoveListener {
        private final TreeViewer treeViewer;
        private Map<Object, Rectangle> imageBoundsMap;

        public PrettyMouseListener(TreeViewer treeViewer) {
            this.treeViewer = treeViewer;
            imageBoundsMap = new HashMap<Object, Rectangle>();
        }

        public void mouseDoubleClick(MouseEvent e) {
            // nothing

        }

        public void mouseDown(MouseEvent e) {
            // nothing

        }

        /**
         * Hit tests include the right and bottom edges. The action comes from the first selected
         * element, and the bounds only decide whether it runs. At most one action runs per mouse
         * release.
         */
        public void mouseUp(MouseEvent e) {
            // for Image in action column
            if (imageBoundsMap.isEmpty())
                return;

            for (Rectangle bounds : imageBoundsMap.values()) {
                if (e.x < bounds.x)
                    continue;
                if (e.x > bounds.x + bounds.width)
                    continue;

                if (e.y < bounds.y)
                    continue;
                if (e.y > bounds.y + bounds.height)
                    continue;
                
                IBaseLabelProvider provider = treeViewer.getLabelProvider();
                // With another provider type no bounds can trigger an action.
                if (!(provider instanceof PrettyTreeLabelProvider))
                    continue;
                // run the associated action
                IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
                IAction action = ((PrettyTreeLabelProvider) provider).getAction(selection
                        .getFirstElement());
                if (action != null) {
                    action.run();
                }

                break;
            }
        }

        public void mouseMove(MouseEvent e) {
            // for Image in action column
            if (imageBoundsMap.isEmpty())
                return;

            boolean need = false;
            for (Rectangle bounds : imageBoundsMap.values()) {
                if (e.x < bounds.x)
                    continue;
                if (e.x > bounds.x + bounds.width)
                    continue;

                if (e.y < bounds.y)
                    continue;
                if (e.y > bounds.y + bounds.height)
                    continue;

                need = true;
                break;
            }

            Tree tree = treeViewer.getTree();
            // A null cursor returns the tree to its default cursor whenever the pointer is outside
            // every action image.
            if (need)
                tree.setCursor(tree.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            else
                tree.setCursor(null);
        }

        /**
         * One entry per element. Painting the element again replaces its previous bounds.
         */
        public void addImageBounds(Object element, Rectangle bounds) {
            imageBoundsMap.put(element, bounds);
        }

        /**
         * A null element is ignored.
         */
        public void removeImageBounds(Object element) {
            if (element == null)
                return;
            imageBoundsMap.remove(element);
        }

        public void resetImageBoundsMap() {
            imageBoundsMap.clear();
        }

    }

    private static final class PrettyPaintListener implements Listener {

        private static final int IMAGE_HORIZONTAL_MARGIN = 4;

        private static final int LEAF_NODE_INDENT = 32;

        private static final int TITLE_HORIZONTAL_SPACING = 3;

        /**
         * 2 * 2 * 4 + 1 = 17 pixels kept free at the right edge of a column, by the action image
         * and by the widths of first-column rows.
         */
        private static final int RIGHT_INSET = 2 * 2 * IMAGE_HORIZONTAL_MARGIN + 1;

        private static final int ROOT_NODE_INDENT = 2;

        private static final int ACTION_IMAGE_MARGIN = 3;

        private static final Pattern pattern = Pattern.compile("\\s", Pattern.MULTILINE | Pattern.DOTALL); //$NON-NLS-1$

        private final TreeViewer treeViewer;

        private final Image expand;

        private final Image collapse;

        private final PrettyMouseListener mouseListener;

        public PrettyPaintListener(TreeViewer treeViewer, Image expand, Image collapse,
                PrettyMouseListener mouseListener) {
            this.treeViewer = treeViewer;
            this.expand = expand;
            this.collapse = collapse;
            this.mouseListener = mouseListener;
        }

        private final int getColumnWidth(int columnIndex) {
            Tree tree = treeViewer.getTree();
            if (columnIndex < tree.getColumnCount()) {
                return tree.getColumn(columnIndex).getWidth();
            }

            // there are no columns, take the tree width
            return tree.getBounds().width - 2 * tree.getBorderWidth();
        }

        public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.MeasureItem: {
                // The provider is looked up per column, so columns can mix pretty, simple and
                // other providers. Other provider types are neither measured nor painted here.
                CellLabelProvider labelProvider = treeViewer.getLabelProvider(event.index);
                if (labelProvider instanceof PrettyTreeLabelProvider) {
                    doPrettyMeasurement(event, (PrettyTreeLabelProvider) labelProvider );
                } else if (labelProvider instanceof ColumnLabelProvider ) {
                    doSimpleMeasurement( event, (ColumnLabelProvider)labelProvider );
                }
                break;
            }

            case SWT.PaintItem: {
                CellLabelProvider labelProvider = treeViewer.getLabelProvider(event.index);
                if (labelProvider instanceof PrettyTreeLabelProvider) {
                    doPrettyPaint(event, (PrettyTreeLabelProvider) labelProvider );
                } else if (labelProvider instanceof ColumnLabelProvider ) {
                    doSimplePaint(event, (ColumnLabelProvider)labelProvider );
                }
                break;
            }

            case SWT.EraseItem: {
                // Runs for every item and column, whatever the label provider type.
                event.detail &= ~SWT.FOREGROUND;
                break;
            }
            }
        }

        private final void doPrettyPaint(Event event, PrettyTreeLabelProvider labelProvider) {
            GC gc = event.gc;
            
            TreeItem item = (TreeItem) event.item;
            Object element = item.getData();

            //
            // Pick up all of the data elements needed to
            // construct the Item
            //

            Image image = labelProvider.getImage(element);
            Rectangle imageBounds = null;
            if (image != null) {
                imageBounds = image.getBounds();
            }

            Image actionImage = labelProvider.getActionImage(element);
            Rectangle actionImageBounds = null;

            // The action image shows on a selected row whose action is enabled, or always when the
            // provider asks for that. Otherwise it is cleared, so no width is reserved and no
            // click bounds are recorded.
            if (actionImage != null && labelProvider.actionIsEnabled(element)
                    && paintingSelectedItem(event)) {
                actionImageBounds = actionImage.getBounds();
            } else if (actionImage != null && labelProvider.shouldAlwaysDisplayAction(element)) {
                actionImageBounds = actionImage.getBounds();
            } else {
                actionImage = null;
            }

            // default font must be stored
            Font defaultFont = gc.getFont();

            // Title of a item
            String title = labelProvider.getTitle(element);
            Point titleSize = null;
            Font titleFont = null;
            int titleHeight = 0;
            if ((title != null) && (title.length() > 0)) {

                titleFont = labelProvider.getTitleFont(element);
                if (titleFont != null) {
                    gc.setFont(titleFont);
                }
                titleSize = gc.textExtent(title);
                FontMetrics tfm = gc.getFontMetrics();
                // Ascent plus leading, kept for baseline alignment with the subtitle. It stays 0
                // without a title.
                titleHeight = tfm.getLeading() + tfm.getAscent();

                // switch font back
                if (titleFont != null) {
                    gc.setFont(defaultFont);
                }
            }
            int titleFontHeight = titleSize == null ? 0 : titleSize.y;
            int titleFontWidth = titleSize == null ? 0 : titleSize.x;

            // Subtitle of a item
            String subtitle = labelProvider.getSubtitle(element);
            Point subtitleSize = null;
            Font subtitleFont = null;
            int subtitleHeight = 0;
            if ((subtitle != null) && (subtitle.length() > 0)) {
                subtitleFont = labelProvider.getSubtitleFont(element);
                if (subtitleFont != null) {
                    gc.setFont(subtitleFont);
                }
                subtitleSize = gc.textExtent(subtitle);
                FontMetrics sfm = gc.getFontMetrics();
                subtitleHeight = sfm.getLeading() + sfm.getAscent();

                // switch font back
                if (subtitleFont != null) {
                    gc.setFont(defaultFont);
                }
            }
            int subtitleFontHeight = subtitleSize == null ? 0 : subtitleSize.y;
            int subtitleFontWidth = subtitleSize == null ? 0 : subtitleSize.x;

            // Description of a item
            String description = labelProvider.getDescription(element);
            Point descriptionSize = null;
            Font descriptionFont = null;
            if ((description != null) && (description.length() > 0)) {

                descriptionFont = labelProvider.getDescriptionFont(element);

                if (descriptionFont != null) {
                    gc.setFont(descriptionFont);
                }

                descriptionSize = gc.textExtent(description);

                // don't forget to deduct the image or the status widths (if
                // present)
                int imageColumnWidth = imageBounds == null ? 0 : imageBounds.width + IMAGE_HORIZONTAL_MARGIN;

                // get the column width
                int columnWidth = getColumnWidth(event.index);
                // Keeps the description clear of the right-aligned action image and its margin.
                if (actionImage != null) {
                    // there is a button on top...
                    columnWidth -= actionImageBounds.width + ACTION_IMAGE_MARGIN;
                }

                int titleSubtitleWidth = titleFontWidth + TITLE_HORIZONTAL_SPACING + subtitleFontWidth;

                int maxWidth = 0;

                // When the column is narrower than title plus subtitle, the description may be as
                // wide as they are.
                if (columnWidth > titleSubtitleWidth) {

                    if (event.index == 0) {
                        // prefer to paint wider if this is the first column
                        maxWidth = columnWidth - (event.x + RIGHT_INSET);
                    } else {
                        // subtitle vs. possibly wrapped description
                        maxWidth = columnWidth;
                    }
                } else {

                    // product width based on needs
                    maxWidth = titleSubtitleWidth;
                }

                // if there are no children, attempt to take up the free space
                // on the right
                if (event.index == 0 && item.getItemCount() == 0) {
                    // Childless first-column items are later drawn from a fixed indent rather than
                    // from event.x. The indent is swapped in here so the description can use the
                    // space on the left.
                    maxWidth += event.x;
                    if (item.getParentItem() != null) {
                        maxWidth -= LEAF_NODE_INDENT;
                    } else {
                        maxWidth -= ROOT_NODE_INDENT;
                    }
                }

                // remove the image width
                maxWidth -= imageColumnWidth;

                if (descriptionSize.x > maxWidth) { // descriptionSize is
                                                    // bigger than maxWidth

                    // wrap
                    Matcher matcher = pattern.matcher(description);
                    // Starts the whitespace search at a proportional guess of where maxWidth
                    // falls, backed off by 20 characters so the last break that fits is not
                    // skipped. Example: maxWidth 200, a 100-character description 400 pixels wide
                    // gives 200 * 0.25 - 20 = 30.
                    int pos1 = (int) (maxWidth * ((double) description.length() / descriptionSize.x)) - 20;
                    if (pos1 < 0)
                        pos1 = 0;
                    matcher.region(pos1, description.length() - 1);

                    int idx = pos1;
                    String line;
                    // Keeps the last whitespace whose prefix still fits maxWidth. If none fits,
                    // idx stays at pos1.
                    while (matcher.find()) {
                        line = description.substring(0, matcher.start());
                        Point point = gc.textExtent(line, SWT.DRAW_TRANSPARENT);
                        if (point.x > maxWidth)
                            break;

                        idx = matcher.start();
                    }

                    // Replaces the whitespace at idx with a line break, or inserts one before any
                    // other character, so the description has at most two lines. This matches the
                    // two description lines reserved in doPrettyMeasurement.
                    description = description.substring(0, idx) + "\n"
                            + description.substring(Character.isWhitespace(description.charAt(idx)) ? idx + 1 : idx);

                    // redetermine the size with the new wrapping
                    descriptionSize = gc.textExtent(description);

                    // The second line is still too wide, so the text is cut at a word boundary and
                    // ends with an ellipsis instead of wrapping again.
                    if (descriptionSize.x > maxWidth) { // still bigger than
                                                        // maxWidth
                        matcher = pattern.matcher(description);
                        // Searches only after the inserted line break, so the first line is kept
                        // whole.
                        matcher.region(idx + 1, description.length());

                        while (matcher.find()) {
                            line = description.substring(0, matcher.start());
                            // DRAW_DELIMITER makes the extent honour the inserted line break, so
                            // the measured width is the widest line plus the ellipsis.
                            Point point = gc.textExtent(line + "...", SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER);
                            if (point.x > maxWidth) {
                                break;
                            }

                            idx = matcher.start();
                        }
                        // truncate with an ellipsis
                        description = description.substring(0, idx) + "...";
                    }
                }

                // switch font back
                if (descriptionFont != null) {
                    gc.setFont(defaultFont);
                }
            }
            int descriptionFontHeight = descriptionSize == null ? 0 : descriptionSize.y;

            /*
             * Sum up the heights and turn it into an unnecesarily insane
             * formula.
             */
            int eventHeight = 2 + Math.max(titleFontHeight, subtitleFontHeight) + descriptionFontHeight;

            // paint the image for the first column
            if (event.index == 0) {

                // brush up the background for the first column
                if (item.getItemCount() > 0) {
                    Color backgroundColor = labelProvider.getBackground(element);

                    Color oldBackground = gc.getBackground();
                    if (backgroundColor != null) {
                        gc.setBackground(backgroundColor);
                    }
                    gc.fillRectangle(0, event.y, event.x, event.height);

                    if (backgroundColor != null)
                        gc.setBackground(oldBackground);

                    // traverse the tree and add the toggle node functionality
                    Rectangle bounds = expand.getBounds();
                    // Centres the toggle in the indent area left of event.x and shifts it down by
                    // ROOT_NODE_INDENT. Both offsets are clamped at 0.
                    int offsetY = Math.max(0, (event.height - 1 - bounds.height) / 2 + ROOT_NODE_INDENT);
                    int offsetX = Math.max(0, (event.x - bounds.width) / 2);
                    if (item.getExpanded()) {
                        gc.drawImage(collapse, offsetX, event.y + offsetY);
                    } else {
                        gc.drawImage(expand, offsetX, event.y + offsetY);
                    }

                    // TODO: improve this rough heuristic
                } else if (item.getParentItem() != null) {
                    // indented content
                    event.x = LEAF_NODE_INDENT;
                } else {
                    // minimal nibble to allow the drawing of text, icons...
                    event.x = ROOT_NODE_INDENT;
                }
            }

            if (image != null) {
                // Centres the image vertically and clamps the offset at 0, so an image taller than
                // the row is drawn from the row's top.
                int offset = Math.max(0, (event.height - imageBounds.height) / 2);
                gc.drawImage(image, event.x, event.y + offset);
                event.x += imageBounds.width + IMAGE_HORIZONTAL_MARGIN;
            }
            if ((title != null) && (title.length() > 0)) {

                if (titleFont != null) {
                    gc.setFont(titleFont);
                }

                // Centres the whole text block, then moves the title down by the gap between the
                // larger ascent and its own, so title and subtitle share one baseline. Example:
                // title 14 and subtitle 11 leave the title at +0 and the subtitle at +3.
                int offset = Math.max(0, (event.height - eventHeight) / 2)
                        + (Math.max(titleHeight, subtitleHeight) - titleHeight);

                gc.drawString(title, event.x, event.y + offset, true);

                // switch font back
                if (titleFont != null) {
                    gc.setFont(defaultFont);
                }
            }

            if ((subtitle != null) && (subtitle.length() > 0)) {
                if (subtitleFont != null) {
                    gc.setFont(subtitleFont);
                }

                int offset = Math.max(0, (event.height - eventHeight) / 2)
                        + (Math.max(titleHeight, subtitleHeight) - subtitleHeight);

                // The subtitle starts after the title's measured width plus
                // TITLE_HORIZONTAL_SPACING, on the same row.
                gc.drawString(subtitle, event.x + titleFontWidth + TITLE_HORIZONTAL_SPACING, event.y
                        + offset, true);

                // switch font back
                if (subtitleFont != null) {
                    gc.setFont(defaultFont);
                }
            }

            if ((description != null) && (description.length() > 0)) {
                if (descriptionFont != null) {
                    gc.setFont(descriptionFont);
                }

                // The description sits below the taller of title and subtitle, with the same
                // 2-pixel gap counted in eventHeight.
                int offset = Math.max(0, (event.height - eventHeight) / 2)
                        + Math.max(titleFontHeight, subtitleFontHeight) + 2;

                gc.drawText(description, event.x, event.y + offset, true);

                // switch font back
                if (descriptionFont != null) {
                    gc.setFont(defaultFont);
                }
            }

            // optionally, draw a action image on the right
            if (actionImage != null) {
                // Pins the action image to the right edge of the column. Example: column 300 and a
                // 16-pixel image give x = 300 - (16 + 17) = 267, plus the widths of the columns
                // shown left of this one.
                int actionXOffset = getColumnWidth(event.index) - (actionImageBounds.width + RIGHT_INSET);
                Tree tree = treeViewer.getTree();
                for (int column : tree.getColumnOrder()) {
                    if (column == event.index)
                        break;
                    actionXOffset += tree.getColumn(column).getWidth();
                }
                int actionYOffset = Math.max(0, (event.height - actionImageBounds.height) / 2);
                int y = event.y + actionYOffset;
                gc.drawImage(actionImage, actionXOffset, y);
                // Records the bounds where the action image was drawn, so clicks and cursor
                // changes are tested against them. Rows drawn without one drop their entry.
                mouseListener.addImageBounds(element, new Rectangle(actionXOffset, y,
                        actionImageBounds.width, actionImageBounds.height));
            } else {
                mouseListener.removeImageBounds(element);
            }

        }

        /**
         * Simple painting just in case a simple LabelProvider is set (i.e. not
         * a Pretty for some reason.
         * 
         * @param event
         * @param labelProvider
         */
        private final void doSimplePaint(Event event, ColumnLabelProvider labelProvider) {
            GC gc = event.gc;

            TreeItem item = (TreeItem) event.item;
            Object element = item.getData();

            Image image = labelProvider.getImage(element);
            String title = labelProvider.getText(element);

            // paint the image for the first column
            if (event.index == 0) {
                // traverse the tree and add the toggle node functionality
                if (item.getItemCount() > 0) {
                    Rectangle bounds = expand.getBounds();
                    // Same toggle placement as the pretty painting, so mixed providers line up.
                    int offsetY = Math.max(0, (event.height - 1 - bounds.height) / 2 + ROOT_NODE_INDENT);
                    int offsetX = Math.max(0, (event.x - bounds.width) / 2);
                    if (item.getExpanded()) {
                        gc.drawImage(collapse, offsetX, event.y + offsetY);
                    } else {
                        gc.drawImage(expand, offsetX, event.y + offsetY);
                    }
                } else {
                    // minimal nibble to allow the drawing of text, icons...
                    event.x = 0;
                }
            }

            if (image != null) {

                Rectangle imageBounds = image.getBounds();

                int offset = (event.height - imageBounds.height) / 2;
                gc.drawImage(image, event.x, event.y + offset);

                // Simple rows use a 2-pixel gap after the image instead of
                // IMAGE_HORIZONTAL_MARGIN.
                event.x += imageBounds.width + 2;
            }

            if (title != null) {
                Font titleFont = labelProvider.getFont(element);
  
                Font temporaryFont = gc.getFont();
                if (titleFont != null) {
                    gc.setFont(titleFont);
                }
                FontMetrics metrics = gc.getFontMetrics();
                // Centres the text on the font height rather than on the measured string.
                int offset = (event.height - metrics.getHeight()) / 2;
                gc.drawString(title, event.x, event.y + offset);

                // switch font back
                if (titleFont != null) {
                    gc.setFont( temporaryFont );
                }
            }
        }

        private final void doPrettyMeasurement(Event event, PrettyTreeLabelProvider labelProvider) {

            GC gc = event.gc;

            TreeItem item = (TreeItem) event.item;
            Image image = labelProvider.getImage(item.getData());
            Rectangle imageBounds = null;
            if (image != null) {
                imageBounds = image.getBounds();
            }

            int imageWidth = imageBounds == null ? 0 : imageBounds.width + IMAGE_HORIZONTAL_MARGIN;
            int imageHeight = imageBounds == null ? 0 : imageBounds.height;

            /*
             * Pick up all of the data elements needed to construct the title,
             * subtitle and description
             */

            Object element = item.getData();

            // default font must be stored
            Font defaultFont = gc.getFont();

            // Title of a item
            String title = labelProvider.getTitle(element);
            Point titleSize = null;
            if ((title != null) && (title.length() > 0)) {
                Font titleFont = labelProvider.getTitleFont(element);
                if (titleFont != null) {
                    gc.setFont(titleFont);
                }
                // Uses the title's own font, so the width matches what doPrettyPaint draws.
                titleSize = gc.textExtent(title, SWT.DRAW_TRANSPARENT);

                // switch font back
                if (titleFont != null) {
                    gc.setFont(defaultFont);
                }
            }
            int titleFontWidth = titleSize == null ? 0 : titleSize.x;
            int titleFontHeight = titleSize == null ? 0 : titleSize.y;

            // Subtitle of a item
            String subtitle = labelProvider.getSubtitle(element);
            Point subtitleSize = null;
            if ((subtitle != null) && (subtitle.length() > 0)) {
                Font subtitleFont = labelProvider.getSubtitleFont(element);
                if (subtitleFont != null) {
                    gc.setFont(subtitleFont);
                }
                subtitleSize = gc.textExtent(subtitle, SWT.DRAW_TRANSPARENT);

                // switch font back
                if (subtitleFont != null) {
                    gc.setFont(defaultFont);
                }
            }
            int subtitleFontWidth = subtitleSize == null ? 0 : subtitleSize.x;
            int subtitleFontHeight = subtitleSize == null ? 0 : subtitleSize.y;

            // Description of a item
            String description = labelProvider.getDescription(element);
            int descriptionFontHeight = 0;
            if ((description != null) && (description.length() > 0)) {
                Font descriptionFont = labelProvider.getDescriptionFont(element);
                if (descriptionFont != null) {
                    gc.setFont(descriptionFont);
                }

                FontMetrics fm = gc.getFontMetrics();
                // Always reserves two lines, whatever the description's length, since painting may
                // wrap it once.
                descriptionFontHeight = 2 * fm.getHeight();

                // switch font back
                if (descriptionFont != null) {
                    gc.setFont(defaultFont);
                }
            }

            // get the column width
            int columnWidth = getColumnWidth(event.index);

            // this is both the layout method and the tree expansion logic
            int titleSubtitleWidth = imageWidth + titleFontWidth + TITLE_HORIZONTAL_SPACING + subtitleFontWidth;
            if (columnWidth > titleSubtitleWidth) {
                if (event.index == 0) {
                    // prefer to paint wider if this is the first column
                    event.width = columnWidth - (event.x + RIGHT_INSET);
                } else {
                    // subtitle vs. possibly wrapped description
                    event.width = columnWidth;
                }
            } else {
                // product width based on needs
                event.width = titleSubtitleWidth;
            }

            // Sum up the heights and turn it into an unnecessarily insane
            // formula.
            event.height = Math.max(imageHeight, Math.max(titleFontHeight, subtitleFontHeight)
                    + (descriptionFontHeight > 0 ? 2 + descriptionFontHeight : 0));

            // see if a height hint overrides the calculated height
            event.height = Math.max(event.height, labelProvider.getHeightHint());
            // VERTICAL_MARGIN is added above and below, so every measured row grows by 4 pixels.
            event.height += 2 * VERTICAL_MARGIN;
        }

        private final void doSimpleMeasurement(Event event, ColumnLabelProvider labelProvider) {
            GC gc = event.gc;

            TreeItem item = (TreeItem) event.item;

            // Width and height are rebuilt from scratch, ignoring the size SWT proposed.
            event.width = 0; // use of text extend below starts with an empty
                             // slate
            event.height = 0; // no height bounds

            Object element = item.getData();
            Image image = labelProvider.getImage(element);
            String text = labelProvider.getText(element);

            // take into account the child indentation
            if (event.index == 0 && item.getItemCount() > 0) {
                event.width += event.x;
            }

            // Simple measurement always starts at x = 0, matching leaves painted from the left
            // edge.
            event.x = 0;

            if (image != null) {
                Rectangle imageBounds = image.getBounds();
                // Example: a 16x16 image and 40x15 text give width 16 + 4 + 40 = 60 and height
                // max(20, 19) = 20.
                event.width += imageBounds.width + 4;
                event.height += 4 + imageBounds.height;
            }

            if (text != null) {
                Font font = labelProvider.getFont(element);

                Font temporaryFont = gc.getFont();
                if (font != null) {
                    gc.setFont(font);
                }
                Point size = gc.stringExtent(text);

                event.width += size.x;
                // Text height plus 4 competes with the image height plus 4, and the larger one
                // wins.
                event.height = Math.max( event.height, 4 + size.y );

                // switch font back
                if (font != null) {
                    gc.setFont( temporaryFont );
                }
            }

        }

        /*
         * Returns true if the item being painted is currently selected in the
         * tree. Used to decide whether the action image is drawn.
         */
        private boolean paintingSelectedItem(Event event) {
            // Matching uses equals on the item data, so another selected item with equal data also
            // counts. Items with null data never match.
            TreeItem item  = (TreeItem)event.item;
            TreeItem[] selected = item.getParent().getSelection();
            if( selected == null ) return false;
            
            boolean foundIt = false;
            for( int i = 0; i < selected.length; i++ ) {
                TreeItem selectedItem = selected[i];
                if( selectedItem.getData() != null && selectedItem.getData().equals( item.getData() ) ) {
                    foundIt = true;
                    break;
                }
            }
            
            return foundIt;
        }
        
    }
}
