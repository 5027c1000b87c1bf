/*
 * Tests PrettyTreeViewer inside one OSGi runtime and Display shared by the whole class, with a
 * fresh shell opened before each test and disposed after it. viewer() adds listeners after the
 * viewer's own, which record each element's measured size and painted bounds. paint() then pumps
 * events until the wanted rows are painted. Assertions compare those records, or pixels copied by
 * snapshot(), with values computed from the tree's own font metrics. Labels is a label provider
 * whose fields a test changes between paints.
 */
package com.privavik.pulse.client.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;

/**
 * Runs the viewer inside the Eclipse runtime, started once for the test JVM through Atomos, with
 * this bundle taken from target/classes.
 */
public class PrettyTreeViewerTest {

    /**
     * Set once in startRuntime and used by every test.
     */
    private static Display display;

    private Shell shell;

    /**
     * Assigned in viewer(); snapshot, columnWidth and redToggle read it, so viewer() must run
     * first.
     */
    private Tree tree;

    /** The last measured size and the last painted row bounds, per element. */
    private final Map<Object, Point> measured = new HashMap<>();

    /**
     * The latest paint of an element replaces the earlier one; paint() clears the map before
     * pumping.
     */
    private final Map<Object, Rectangle> painted = new HashMap<>();

    @BeforeClass
    public static void startRuntime() throws Exception {
        // The framework object is started but not kept.
        Atomos.newAtomos()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()))
                .start();
        display = Display.getDefault();
    }

    @Before
    public void openShell() {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(400, 300);
    }

    @After
    public void closeShell() {
        // Disposing the shell also disposes the tree; tests that need a second viewer dispose it
        // and call openShell again.
        shell.dispose();
    }

    /** Roots are the input array; "parent" has one child. */
    private static final class Content implements ITreeContentProvider {
        public Object[] getElements(Object input) {
            return (Object[]) input;
        }

        public Object[] getChildren(Object parent) {
            return "parent".equals(parent) ? new Object[] { "child" } : new Object[0];
        }

        public Object getParent(Object element) {
            return "child".equals(element) ? "parent" : null;
        }

        public boolean hasChildren(Object element) {
            return "parent".equals(element);
        }
    }

    private static class Labels extends PrettyTreeLabelProvider {
        /**
         * All three texts are non-null by default, so a row has title, subtitle and description
         * unless a test nulls them.
         */
        String title = "Title", subtitle = "Subtitle", description = "Description";
        Image image, actionImage;
        /**
         * sizeRequests counts calls to getDefaultImageSize and is checked in the last test.
         */
        int heightHint, sizeRequests;
        boolean enabled, always;
        /**
         * Each element whose action ran, in the order of the clicks.
         */
        final List<Object> ran = new ArrayList<>();

        public Point getDefaultImageSize() {
            sizeRequests++;
            return new Point(16, 16);
        }

        public int getHeightHint() {
            return heightHint;
        }

        public Image getImage(Object element) {
            // Only the element "tall" gets an image, so only that row's height can come from it.
            return "tall".equals(element) ? image : null;
        }

        public String getTitle(Object element) {
            return title;
        }

        public String getSubtitle(Object element) {
            return subtitle;
        }

        public String getDescription(Object element) {
            return description;
        }

        public Image getActionImage(Object element) {
            return actionImage;
        }

        public IAction getAction(Object element) {
            return new Action() {
                public void run() {
                    ran.add(element);
                }
            };
        }

        public boolean actionIsEnabled(Object element) {
            return enabled;
        }

        public boolean shouldAlwaysDisplayAction(Object element) {
            return always;
        }
    }

    private PrettyTreeViewer viewer(IBaseLabelProvider labels) {
        PrettyTreeViewer viewer = new PrettyTreeViewer(shell, SWT.NONE);
        tree = viewer.getTree();
        // added after the viewer's own listener, so these see its results
        tree.addListener(SWT.MeasureItem, e -> measured.put(e.item.getData(), new Point(e.width, e.height)));
        tree.addListener(SWT.PaintItem, e -> painted.put(e.item.getData(), new Rectangle(e.x, e.y, e.width, e.height)));
        viewer.setContentProvider(new Content());
        viewer.setLabelProvider(labels);
        return viewer;
    }

    /** Opens the shell and reads the display's events until every element has been painted. */
    private void paint(Object... elements) {
        // Clearing the map makes the loop below wait for new paints, not stale ones.
        painted.clear();
        shell.layout();
        shell.open();
        tree.redraw();
        long end = System.currentTimeMillis() + 5000;
        while (!painted.keySet().containsAll(List.of(elements)) && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                // A 20 ms no-op timer wakes sleep even when no event arrives, so the five-second
                // deadline is still checked.
                display.timerExec(20, () -> {});
                display.sleep();
            }
        }
        // Drains the remaining events so later pixel reads see a finished paint.
        while (display.readAndDispatch()) {
        }
        assertTrue("painted " + painted.keySet(), painted.keySet().containsAll(List.of(elements)));
    }

    private ImageData snapshot() {
        // The image is the tree's size, and copyArea fills it from the tree's pixels starting at
        // the origin.
        Image image = new Image(display, tree.getSize().x, tree.getSize().y);
        GC gc = new GC(tree);
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        return data;
    }

    /** Counts the pixels in [x0, x1) x [y0, y1) that match: dark text, or pure red. */
    private static int count(ImageData data, int x0, int x1, int y0, int y1, boolean red) {
        int n = 0;
        // Ranges are clamped to the image, so callers may pass bounds past its edges.
        for (int x = Math.max(0, x0); x < Math.min(x1, data.width); x++) {
            for (int y = Math.max(0, y0); y < Math.min(y1, data.height); y++) {
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                // Red means red above 200 with green and blue below 60. Dark means the three
                // channels sum below 300, so (90,90,90) counts but (110,110,110) does not.
                if (red ? rgb.red > 200 && rgb.green < 60 && rgb.blue < 60 : rgb.red + rgb.green + rgb.blue < 300) {
                    n++;
                }
            }
        }
        return n;
    }

    private int columnWidth() {
        // Removes the border on both sides; for bounds 380 wide with a 1-pixel border this gives
        // 378.
        return tree.getBounds().width - 2 * tree.getBorderWidth();
    }

    private Event at(int x, int y) {
        Event event = new Event();
        event.x = x;
        event.y = y;
        event.button = 1;
        return event;
    }

    /** The centre of where the action image of the element's row is drawn. */
    private Event actionOf(Object element) {
        Rectangle row = painted.get(element);
        // Assumes a 16-pixel image placed 33 pixels in from the right edge, so x = width − 25,
        // which is 353 for a width of 378. For a 40-pixel row, y = row.y + 12 + 8. The max keeps
        // rows shorter than 16 from moving the point upward.
        return at(columnWidth() - 33 + 8, row.y + Math.max(0, (row.height - 16) / 2) + 8);
    }

    /** Counts the red pixels left of the parent row's content, where its toggle is drawn. */
    private int redToggle() {
        viewer(new Labels()).setInput(new Object[] { "parent" });
        paint("parent");
        Rectangle row = painted.get("parent");
        // Counts from x = 0 up to the row's content start, over the row's full height.
        return count(snapshot(), 0, row.x, row.y, row.y + row.height, true);
    }

    @Test
    public void createTakesToggleIconsFromTheBundle() {
        assertEquals("the bundle's icon is not red", 0, redToggle());

        // The paths are static, so they are restored in finally to keep later tests on the real
        // icons.
        String expand = PrettyTreeViewer.EXPAND_ACTION, collapse = PrettyTreeViewer.COLLAPSE_ACTION;
        PrettyTreeViewer.EXPAND_ACTION = PrettyTreeViewer.ICONS + "missing.gif";
        PrettyTreeViewer.COLLAPSE_ACTION = PrettyTreeViewer.ICONS + "missing.gif";
        try {
            // A new shell and viewer are built so the changed paths are read.
            shell.dispose();
            openShell();
            assertTrue("a missing entry gives a red square", redToggle() > 100);
        } finally {
            PrettyTreeViewer.EXPAND_ACTION = expand;
            PrettyTreeViewer.COLLAPSE_ACTION = collapse;
        }
    }

    @Test
    public void prettyRowsAreMeasuredFromImageTextDescriptionAndHint() {
        Labels labels = new Labels();
        // An 80-pixel-tall image is taller than the text block, so this row's height is 80 plus
        // the two margins.
        labels.image = new Image(display, 16, 80);
        viewer(labels).setInput(new Object[] { "plain", "tall" });
        paint("plain", "tall");

        GC gc = new GC(tree);
        // The expected height is the taller of title and subtitle, plus a 2-pixel gap, plus two
        // description lines, plus both margins. With a 15-pixel line that is 15 + 2 + 30 + 2 ×
        // VERTICAL_MARGIN.
        int text = Math.max(gc.textExtent("Title", SWT.DRAW_TRANSPARENT).y,
                gc.textExtent("Subtitle", SWT.DRAW_TRANSPARENT).y);
        int description = 2 * gc.getFontMetrics().getHeight();
        gc.dispose();
        assertEquals(text + 2 + description + 2 * PrettyTreeViewer.VERTICAL_MARGIN, measured.get("plain").y);
        assertEquals(80 + 2 * PrettyTreeViewer.VERTICAL_MARGIN, measured.get("tall").y);

        shell.dispose();
        openShell();
        // A hint of 150 is larger than the content, so it sets the height.
        labels.heightHint = 150;
        viewer(labels).setInput(new Object[] { "plain" });
        paint("plain");
        assertEquals(150 + 2 * PrettyTreeViewer.VERTICAL_MARGIN, measured.get("plain").y);
        labels.image.dispose();
    }

    @Test
    public void longDescriptionIsBrokenOnceAndCut() {
        Labels labels = new Labels();
        labels.title = null;
        labels.subtitle = null;
        // About 750 characters, far more than two lines at this column width.
        labels.description = "word ".repeat(150).trim();
        PrettyTreeViewer viewer = viewer(labels);
        viewer.setInput(new Object[] { "long" });
        // setInput selects the first root, as the last test shows, so the selection is cleared and
        // the row is painted unselected.
        viewer.setSelection(StructuredSelection.EMPTY);
        paint("long");

        GC gc = new GC(tree);
        int line = gc.getFontMetrics().getHeight();
        gc.dispose();
        Rectangle row = painted.get("long");
        // without title and subtitle the description starts 2 pixels under the centred block
        int top = row.y + Math.max(0, (row.height - 2 - 2 * line) / 2) + 2;
        ImageData image = snapshot();
        int width = columnWidth();
        for (int i = 0; i < 2; i++) {
            int y0 = top + i * line + line / 4, y1 = top + i * line + 3 * line / 4;
            assertTrue("line " + (i + 1) + " is drawn", count(image, 0, width, y0, y1, false) > 0);
            // The strip 14 to 3 pixels from the right edge must hold no dark pixels.
            assertEquals("line " + (i + 1) + " stays clear of the right edge", 0,
                    count(image, width - 14, width - 3, y0, y1, false));
        }
    }

    @Test
    public void simpleRowsAreMeasuredAndPaintedFromAColumnLabelProvider() {
        // A plain ColumnLabelProvider rather than a PrettyTreeLabelProvider, to check how such
        // rows are measured and drawn.
        PrettyTreeViewer viewer = viewer(new ColumnLabelProvider() {
            public String getText(Object element) {
                return "Simple";
            }
        });
        viewer.setInput(new Object[] { "leaf" });
        viewer.setSelection(StructuredSelection.EMPTY);
        paint("leaf");

        GC gc = new GC(tree);
        Point text = gc.stringExtent("Simple");
        gc.dispose();
        // The expected size is the text's width and its height plus 4.
        assertEquals(new Point(text.x, 4 + text.y), measured.get("leaf"));
        Rectangle row = painted.get("leaf");
        assertTrue(count(snapshot(), 0, text.x, row.y, row.y + row.height, false) > 0);
    }

    @Test
    public void actionImageRunsTheSelectedElementsAction() {
        Labels labels = new Labels();
        labels.actionImage = new Image(display, 16, 16);
        labels.enabled = true;
        PrettyTreeViewer viewer = viewer(labels);
        // setInput selects "a", the first root, so "parent" stays unselected.
        viewer.setInput(new Object[] { "a", "parent" });
        paint("a", "parent");
        Event a = actionOf("a");

        // Over the image the cursor is the hand; 20 pixels to the left it goes back to null.
        tree.notifyListeners(SWT.MouseMove, a);
        assertEquals(display.getSystemCursor(SWT.CURSOR_HAND), tree.getCursor());
        tree.notifyListeners(SWT.MouseMove, at(a.x - 20, a.y));
        assertNull(tree.getCursor());

        tree.notifyListeners(SWT.MouseUp, at(a.x - 20, a.y));
        // With enabled true and always false, no image is shown on the unselected "parent" row, so
        // clicking there runs nothing.
        tree.notifyListeners(SWT.MouseUp, actionOf("parent"));
        assertEquals("outside, or on a row not selected, nothing runs", List.of(), labels.ran);
        tree.notifyListeners(SWT.MouseUp, a);
        assertEquals(List.of("a"), labels.ran);

        // collapsing clears the stored bounds until the rows are painted again
        Event collapse = new Event();
        // Item 1 is "parent".
        collapse.item = tree.getItem(1);
        tree.notifyListeners(SWT.Collapse, collapse);
        // After the collapse, clicking a's image does nothing until the rows are painted again.
        tree.notifyListeners(SWT.MouseUp, a);
        assertEquals(1, labels.ran.size());

        // shown on every row, the image runs the action of the first selected element
        labels.enabled = false;
        labels.always = true;
        paint("a", "parent");
        tree.notifyListeners(SWT.MouseUp, actionOf("parent"));
        assertEquals(List.of("a", "a"), labels.ran);

        // The same input again clears the stored bounds before any paint happens.
        viewer.setInput(new Object[] { "a", "parent" });
        tree.notifyListeners(SWT.MouseUp, a);
        assertEquals("new input clears the stored bounds", 2, labels.ran.size());

        // in a later column the image sits at the right edge of that column
        shell.dispose();
        openShell();
        viewer = viewer(labels);
        // Column 0 gets a plain provider, so Labels draws column 1, which runs from x = 150 to x =
        // 300.
        new TreeColumn(tree, SWT.NONE).setWidth(150);
        new TreeColumn(tree, SWT.NONE).setWidth(150);
        new TreeViewerColumn(viewer, tree.getColumn(0)).setLabelProvider(new ColumnLabelProvider());
        viewer.setInput(new Object[] { "a" });
        paint("a");
        // x = 300 − 33 + 8 = 275, the centre of the image in the second column.
        tree.notifyListeners(SWT.MouseUp, at(300 - 33 + 8, actionOf("a").y));
        assertEquals(List.of("a", "a", "a"), labels.ran);
        labels.actionImage.dispose();
    }

    @Test
    public void newInputSelectsTheFirstSortedRootWhenNothingIsSelected() {
        Labels labels = new Labels();
        PrettyTreeViewer viewer = viewer(labels);
        viewer.setComparator(new ViewerComparator());

        // An empty input leaves the selection empty and never asks for the default image size.
        viewer.setInput(new Object[0]);
        assertTrue(viewer.getSelection().isEmpty());
        assertEquals(0, labels.sizeRequests);

        // ViewerComparator sorts the strings, so "a" is selected even though it was given last.
        viewer.setInput(new Object[] { "c", "a", "b" });
        assertEquals("a", ((IStructuredSelection) viewer.getSelection()).getFirstElement());
        assertEquals(1, labels.sizeRequests);

        // A selection that already exists is kept, and the size is still not requested a second
        // time.
        viewer.setSelection(new StructuredSelection("b"));
        viewer.setInput(new Object[] { "c", "b", "a" });
        assertEquals("b", ((IStructuredSelection) viewer.getSelection()).getFirstElement());
        assertEquals("the first item is sized once", 1, labels.sizeRequests);
    }
}
