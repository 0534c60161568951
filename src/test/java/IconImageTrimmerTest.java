/*
 * Tests for IconImageTrimmer: trimming an image down to its non-background box with the background
 * made transparent, dropping files onto the running sketch, saving through fileSelected, and
 * reading an image from the clipboard. Each test gets a fresh sketch field and temporary folder.
 * Helpers write a small PNG, wrap data in a one-flavour Transferable and poll for showing dialogs.
 * The drop test starts the real sketch and drives its file choosers on the event thread.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PImage;

public class IconImageTrimmerTest
{
  /**
   * Gives each test its own empty directory, which is deleted after the test.
   */
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * JUnit builds a new test instance per method, so each test gets an unstarted sketch of its own.
   */
  IconImageTrimmer sketch=new IconImageTrimmer();

  // 8x6 white background; a pixel of the given colour at (2,1) and a blue one at (4,3): the box is 3x3 from (2,1).
  File imageFile(String name, int rgb) throws Exception
  {
    BufferedImage img=new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    for (int y=0; y<6; y++) for (int x=0; x<8; x++) img.setRGB(x, y, 0xFFFFFF);
    img.setRGB(2, 1, rgb);
    img.setRGB(4, 3, 0x0000FF);
    File f=tmp.newFile(name);
    ImageIO.write(img, "png", f);
    return f;
  }

  PImage droppedImage() throws Exception
  {
    // Runs loading and trimming directly, without starting the sketch.
    return sketch.trimImage(sketch.loadImage(imageFile("in.png", 0xFF0000).getAbsolutePath()));
  }

  Transferable transfer(final DataFlavor flavor, final Object data)
  {
    // Returns the same data whatever flavour is asked for.
    return new Transferable()
      {
        public DataFlavor[] getTransferDataFlavors()
        {
          return new DataFlavor[] {flavor};
        }
        public boolean isDataFlavorSupported(DataFlavor f)
        {
          return flavor.equals(f);
        }
        public Object getTransferData(DataFlavor f)
        {
          return data;
        }
      };
  }

  // Waits until n dialogs are open and returns them, oldest first.
  List<JDialog> openDialogs(int n) throws Exception
  {
    while (true) {
      List<JDialog> open=new ArrayList<JDialog>();
      for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) open.add((JDialog)w);
      if (open.size()==n) return open;
      // Only showing dialogs count. The loop has no limit of its own, so callers rely on a test
      // timeout.
      Thread.sleep(50);
    }
  }

  @Test
  public void dropCropsToContentAndClearsBackground() throws Exception
  {
    PImage out=droppedImage();
    // The content spans x 2..4 and y 1..3, so the width is 4-2+1=3, and the height likewise.
    assertEquals(3, out.width);
    assertEquals(3, out.height);
    // Box (0,0) is source (2,1), the red pixel. (2,2) is source (4,3), the blue one. (1,0) was
    // white at (3,1) and must now have alpha 0.
    assertEquals(0xFFFF0000, out.get(0, 0));
    assertEquals(0xFF0000FF, out.get(2, 2));
    assertEquals(0, out.get(1, 0)>>>24);
  }

  @Test(timeout=30000)
  public void dropOfSeveralFilesSavesEachTrimmedImage() throws Exception
  {
    final IconImageTrimmer running=new IconImageTrimmer();
    PApplet.runSketch(new String[] {"IconImageTrimmer"}, running);
    while (running.dropTarget==null) Thread.sleep(50);
    final List<File> files=Arrays.asList(imageFile("a.png", 0xFF0000), imageFile("b.png", 0x00FF00));
    EventQueue.invokeAndWait(new Runnable()
      {
        public void run()
        {
          // Overriding getTransferable hands the two files to the drop handler without a real
          // drag.
          running.dropTarget.drop(new DropTargetDropEvent(running.dropTarget.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
            {
              public Transferable getTransferable()
              {
                return transfer(DataFlavor.javaFileListFlavor, files);
              }
            });
        }
      });
    // One save dialog is expected per dropped file.
    final List<JDialog> dialogs=openDialogs(2);
    final File dir=tmp.newFolder();
    EventQueue.invokeAndWait(new Runnable()
      {
        public void run()
        {
          for (int i=0; i<2; i++) {
            // The file chooser is taken to be the first component of each dialog's content pane.
            JFileChooser chooser=(JFileChooser)dialogs.get(i).getContentPane().getComponent(0);
            chooser.setSelectedFile(new File(dir, i+".png"));
            chooser.approveSelection();
          }
        }
      });
    // Both dialogs' callbacks have run once this comes through the event queue.
    EventQueue.invokeAndWait(new Runnable()
      {
        public void run()
        {
        }
      });
    // a.png trims to red at (0,0) and b.png to green, so the files differ only if each dialog
    // saved its own image.
    assertNotEquals(ImageIO.read(new File(dir, "0.png")).getRGB(0, 0), ImageIO.read(new File(dir, "1.png")).getRGB(0, 0));
  }

  @Test(timeout=30000)
  public void saveWritesOnlyAChosenFile() throws Exception
  {
    PImage img=droppedImage();
    File dir=tmp.newFolder();
    // A null file, as from a cancelled chooser, must write nothing.
    sketch.fileSelected(null, img);
    assertEquals(0, dir.list().length);
    File f=new File(dir, "out.png");
    sketch.fileSelected(f, img);
    BufferedImage saved=ImageIO.read(f);
    assertEquals(3, saved.getWidth());
    assertEquals(3, saved.getHeight());
    // Alpha 0 shows that the transparent background survives the PNG write.
    assertEquals(0, saved.getRGB(1, 0)>>>24);
    // Closing the question whether to replace the file, instead of answering it, keeps the file.
    new Thread()
      {
        public void run()
        {
          try {
            // fileSelected on an existing file blocks on its question, so this thread finds the
            // dialog and closes it.
            JDialog question=openDialogs(1).get(0);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
          }
          catch(Exception e) {
          }
        }
      }.start();
    sketch.fileSelected(f, new PImage(1, 1, PImage.ARGB));
    // The 1x1 image was not written, so the earlier 3x3 file remains.
    assertEquals(3, ImageIO.read(f).getWidth());
  }

  @Test
  public void pasteReadsAByteBackedClipboardImage()
  {
    // A byte-backed BGR image with no alpha; the pixels not set stay black.
    BufferedImage img=new BufferedImage(2, 2, BufferedImage.TYPE_3BYTE_BGR);
    img.setRGB(1, 0, 0x00FF00);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transfer(DataFlavor.imageFlavor, img), null);
    PImage pasted=sketch.GetImageFromClipboard();
    assertNotNull(pasted);
    assertEquals(0xFF00FF00, pasted.get(1, 0));
  }
}
