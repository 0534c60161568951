import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PImage;

public class IconImageTrimmerTest
{
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  IconImageTrimmer sketch=new IconImageTrimmer();

  // 8x6 white background; a red pixel at (2,1) and a blue one at (4,3): the box is 3x3 from (2,1).
  PImage droppedImage() throws Exception
  {
    BufferedImage img=new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    for (int y=0; y<6; y++) for (int x=0; x<8; x++) img.setRGB(x, y, 0xFFFFFF);
    img.setRGB(2, 1, 0xFF0000);
    img.setRGB(4, 3, 0x0000FF);
    File f=tmp.newFile("in.png");
    ImageIO.write(img, "png", f);
    return sketch.trimImage(sketch.loadImage(f.getAbsolutePath()));
  }

  @Test
  public void dropCropsToContentAndClearsBackground() throws Exception
  {
    PImage out=droppedImage();
    assertEquals(3, out.width);
    assertEquals(3, out.height);
    assertEquals(0xFFFF0000, out.get(0, 0));
    assertEquals(0xFF0000FF, out.get(2, 2));
    assertEquals(0, out.get(1, 0)>>>24);
  }

  @Test
  public void saveWritesOnlyAChosenFile() throws Exception
  {
    sketch.output=droppedImage();
    File dir=tmp.newFolder();
    sketch.fileSelected(null);
    assertEquals(0, dir.list().length);
    File f=new File(dir, "out.png");
    sketch.fileSelected(f);
    BufferedImage saved=ImageIO.read(f);
    assertEquals(3, saved.getWidth());
    assertEquals(3, saved.getHeight());
    assertEquals(0, saved.getRGB(1, 0)>>>24);
  }

  @Test
  public void pasteReadsAByteBackedClipboardImage()
  {
    final BufferedImage img=new BufferedImage(2, 2, BufferedImage.TYPE_3BYTE_BGR);
    img.setRGB(1, 0, 0x00FF00);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
      {
        public DataFlavor[] getTransferDataFlavors()
        {
          return new DataFlavor[] {DataFlavor.imageFlavor};
        }
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
          return DataFlavor.imageFlavor.equals(flavor);
        }
        public Object getTransferData(DataFlavor flavor)
        {
          return img;
        }
      }
    , null);
    PImage pasted=sketch.GetImageFromClipboard();
    assertNotNull(pasted);
    assertEquals(0xFF00FF00, pasted.get(1, 0));
  }
}
