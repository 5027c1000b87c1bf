/*
 * Starts an OSGi framework in this JVM through Atomos, opens a shell holding a PrettyTreeViewer
 * over three roots, and runs the SWT event loop until the shell is closed. It then disposes the
 * display and stops the framework. The tree's structure comes from CHILDREN and its text from an
 * anonymous PrettyTreeLabelProvider that reads both maps. Two square images are made once, shared
 * by every row, and freed through a dispose listener on the shell.
 */
package com.privavik.pulse.client.common.ui;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Example host: starts the Eclipse runtime, shows a PrettyTreeViewer over a small tree and prints
 * which element a row's action ran for. Select a row and click the square at its right edge.
 */
public class PrettyTreeViewerExample {

    /**
     * Keys are the folders. The content provider and the subtitle both test containsKey, so
     * "Drafts", a root missing here, has no children and is labelled "message".
     */
    private static final Map<String, String[]> CHILDREN = Map.of(
            "Inbox", new String[] { "Welcome", "Weekly report" },
            "Archive", new String[] { "Last year" });

    /**
     * The "Weekly report" text runs far past two lines at this window width, so it shows how a
     * long description is wrapped and cut.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "Inbox", "Messages that arrived and are waiting to be read.",
            "Archive", "Messages kept for later.",
            "Drafts", "Messages being written.",
            "Welcome", "A short note.",
            "Weekly report", "A description long enough to be broken once across two lines and then cut, "
                    + "because it goes on about the week's numbers, the meetings, the plans for the next "
                    + "week and everything else that did not fit anywhere else in the report.",
            "Last year", "Everything from last year.");

    public static void main(String[] args) throws Exception {
        // The framework's storage is pointed at a new temporary directory created on each run.
        Framework framework = Atomos.newAtomos()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
        framework.start();

        // The event loop below must run on the thread that creates this display.
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setText("PrettyTreeViewer");
        shell.setLayout(new FillLayout());
        shell.setSize(480, 360);

        // The row image is 24 pixels square, matching getDefaultImageSize.
        Image rowImage = square(display, SWT.COLOR_DARK_GREEN, 24);
        Image actionImage = square(display, SWT.COLOR_BLUE, 16);
        // Ties the two images' lifetime to the shell's.
        shell.addDisposeListener(e -> {
            rowImage.dispose();
            actionImage.dispose();
        });

        PrettyTreeViewer viewer = new PrettyTreeViewer(shell, SWT.BORDER);
        viewer.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }

            public Object[] getChildren(Object parent) {
                // Leaves get an empty array rather than null.
                return CHILDREN.getOrDefault(parent, new String[0]);
            }

            public Object getParent(Object element) {
                return null;
            }

            public boolean hasChildren(Object element) {
                return CHILDREN.containsKey(element);
            }
        });
        viewer.setLabelProvider(new PrettyTreeLabelProvider() {
            public Point getDefaultImageSize() {
                return new Point(24, 24);
            }

            public int getHeightHint() {
                // A zero hint lets the row height come from the image and text alone.
                return 0;
            }

            public Image getImage(Object element) {
                return rowImage;
            }

            public String getTitle(Object element) {
                return (String) element;
            }

            public String getSubtitle(Object element) {
                return CHILDREN.containsKey(element) ? "folder" : "message";
            }

            public String getDescription(Object element) {
                return DESCRIPTIONS.get(element);
            }

            public Image getActionImage(Object element) {
                return actionImage;
            }

            public IAction getAction(Object element) {
                // A new Action is made per call and captures the element, so each printed line
                // names the row it ran for.
                return new Action("Open") {
                    public void run() {
                        System.out.println("Action ran for " + element);
                    }
                };
            }

            public boolean actionIsEnabled(Object element) {
                // With this true and shouldAlwaysDisplayAction false, the square shows only on the
                // selected row.
                return true;
            }

            public boolean shouldAlwaysDisplayAction(Object element) {
                return false;
            }
        });
        viewer.setInput(new String[] { "Inbox", "Drafts", "Archive" });

        shell.open();
        // readAndDispatch returns false when no event is waiting, and sleep then blocks until the
        // next one arrives.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        framework.stop();
    }

    private static Image square(Display display, int color, int size) {
        // The caller owns the returned image; the GC is disposed once the fill is done.
        Image image = new Image(display, size, size);
        GC gc = new GC(image);
        gc.setBackground(display.getSystemColor(color));
        gc.fillRectangle(0, 0, size, size);
        gc.dispose();
        return image;
    }
}
