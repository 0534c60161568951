/*
 * Trims an image that is either dropped onto the window as files or pasted with key code 22 (what
 * Ctrl+V produces). The colour of the top-left pixel is taken as background: the image is cropped
 * to the bounding box of all other pixels, and background pixels left inside that box become
 * transparent. Both input paths store the result in the shared field output, resize the window to
 * it, and open a save dialog. The draw loop then shows output over a checkerboard, so the
 * transparent areas are visible.
 */
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;

public class IconImageTrimmer extends PApplet
{
  PImage pastedImage;

  DropTarget dropTarget;
  PImage output;

  public void setup()
  {
    size(400, 300);

    // Attaching the listener to the applet component is what makes files dropped on the window
    // reach drop; the other callbacks deliberately do nothing.
    dropTarget=new DropTarget(this, new DropTargetListener()
      {
        public void dragEnter(DropTargetDragEvent dtde)
        {
        }
        public void dragOver(DropTargetDragEvent dtde)
        {
        }
        public void dropActionChanged(DropTargetDragEvent dtde)
        {
        }
        public void dragExit(DropTargetEvent dtde)
        {
        }
        public void drop(DropTargetDropEvent dtde)
        {
          // The drop is accepted before its data is read. If the file-list flavor is missing or
          // reading fails, fileList stays null and the drop is ignored.
          dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
          Transferable tr=dtde.getTransferable();
          List fileList=null;
          if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
              fileList=(List) tr.getTransferData(DataFlavor.javaFileListFlavor);
            }
            catch(UnsupportedFlavorException e) {
            }
            catch(IOException e) {
            }
          }
          if (fileList==null) {
            return;
          }
          // Each dropped file is trimmed and gets its own save dialog. The window and output end
          // up showing the last file.
          for (Object o : fileList) {
            File f=(File)o;
            println(f.getAbsolutePath());
            String path=f.getAbsolutePath();
            PImage img=loadImage(path);
            output=trimImage(img);
            changeWindowSize(output.width, output.height);
            // Wrapping output in a PendingSave means each dialog saves the image trimmed for it,
            // even after output has been replaced.
            selectInput("Save image as...", "fileSelected", null, new PendingSave(output));
          }
        }
      }
      );
  }

  public void draw()
  {
    background(255);
    drawChessboard();

    if (output!=null) {
      image(output, 0, 0);
    }
  }

  public void keyPressed()
  {
    if (key==22) {
      pastedImage=GetImageFromClipboard();
      if (pastedImage!=null) {
        output=trimImage(pastedImage);
        changeWindowSize(output.width, output.height);

        selectInput("Save image as...", "fileSelected", null, new PendingSave(output));
      }
    }
  }

  public void fileSelected(File file, PImage img)
  {
    // A null file means the dialog was cancelled. An existing file is overwritten only after the
    // user answers Yes.
    if (file!=null) {
      String path=file.getAbsolutePath();

      if (file.exists()) {
        int res=JOptionPane.showConfirmDialog(this, String.format("<html>%s already exists.<br>Do you want to replace it?", path), "Save As", JOptionPane.YES_NO_OPTION);
        if (res!=JOptionPane.YES_OPTION) {
          return;
        }
      }
      img.save(path);
    }
  }

  // The callback of one save dialog: it saves the image that was trimmed when the dialog was opened.
  public class PendingSave
  {
    PImage img;

    PendingSave(PImage img)
    {
      this.img=img;
    }

    /**
     * Processing invokes this by name through selectInput and passes the chosen File.
     */
    public void fileSelected(File file)
    {
      IconImageTrimmer.this.fileSelected(file, img);
    }
  }

  // The top-left pixel's colour is treated as background and cropped away / made transparent.
  public PImage trimImage(PImage in_img)
  {
    in_img.loadPixels();
    int trans_clr=in_img.pixels[0];

    // sy becomes the first row holding a non-background pixel and ey the last. The inner loop
    // breaks at the first hit, because one hit per row is enough.
    int sy=-1, ey=0;
    for (int y=0; y<in_img.height; y++) {
      for (int x=0; x<in_img.width; x++) {
        int c=in_img.pixels[y*in_img.width+x];
        if (c!=trans_clr) {
          if (sy<0) sy=y;
          ey=y;
          break;
        }
      }
    }
    // The same scan by columns gives sx and ex. For example, if non-background pixels occupy rows
    // 1 to 2 and columns 2 to 3 of a 5-wide image, the output is 2 by 2.
    int sx=-1, ex=0;
    for (int x=0; x<in_img.width; x++) {
      for (int y=0; y<in_img.height; y++) {
        int c=in_img.pixels[y*in_img.width+x];
        if (c!=trans_clr) {
          if (sx<0) sx=x;
          ex=x;
          break;
        }
      }
    }

    PImage out_img=new PImage(ex-sx+1, ey-sy+1, ARGB);
    out_img.loadPixels();
    for (int y=0; y<out_img.height; y++) {
      for (int x=0; x<out_img.width; x++) {
        int ind=y*out_img.width+x;

        // This maps an output pixel back to the source. In the example, output (0,0) reads source
        // index 1*5+2=7.
        int in_ind=(y+sy)*in_img.width+(x+sx);
        if (in_img.pixels[in_ind]!=trans_clr) {
          out_img.pixels[ind]=in_img.pixels[in_ind];
        } else {
          // Alpha 0 makes the pixel fully transparent, so its RGB values never show.
          out_img.pixels[ind]=color(255, 0, 0, 0);
        }
      }
    }
    out_img.updatePixels();
    return out_img;
  }

  public void changeWindowSize(int iw, int ih)
  {
    // Adding the frame's insets makes the drawable area exactly iw by ih. size then updates the
    // sketch's width and height to match.
    frame.setSize(iw+frame.getInsets().left+frame.getInsets().right, ih+frame.getInsets().top+frame.getInsets().bottom);

    size(iw, ih);
  }

  public void drawChessboard()
  {
    // The +1 covers a partial square at the right or bottom edge when the size is not a multiple
    // of 10.
    for (int y=0; y<height/10+1; y++) {
      for (int x=0; x<width/10+1; x++) {
        noStroke();
        if ((x+y)%2==0) fill(200); 
        else fill(255);
        rect(x*10, y*10, 10, 10);
      }
    }
  }

  public String GetTextFromClipboard()
  {
    return (String)GetFromClipboard(DataFlavor.stringFlavor);
  }

  public PImage GetImageFromClipboard()
  {
    PImage pimg=null;
    Image img=(Image)GetFromClipboard(DataFlavor.imageFlavor);
    if (img!=null) {
      try {
        // Drawing into an ARGB BufferedImage gives PImage readable pixels. Any exception along the
        // way leaves the method returning null.
        BufferedImage argb=new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(img, 0, 0, null);
        pimg=new PImage(argb);
      }
      catch(Exception e) {
      }
    }
    return pimg;
  }

  public Object GetFromClipboard(DataFlavor flavor)
  {
    Clipboard clipboard=getToolkit().getSystemClipboard();
    Transferable contents=clipboard.getContents(null);
    Object obj=null;
    // The result is null when the clipboard is empty, lacks the flavor, or reading fails.
    if (contents!=null) {
      if (contents.isDataFlavorSupported(flavor)) {
        try {
          obj=contents.getTransferData(flavor);
        }
        catch (UnsupportedFlavorException e1) {
          println("Unsupported flavor: "+e1);
        }
        catch (IOException e2) {
          println("Unavailable data: "+e2);
        }
      }
    }
    return obj;
  }

  public static void main(String[] args)
  {
    String[] params={"IconImageTrimmer"};
    if (args!=null) {
      // The class name comes first so that PApplet.main starts this sketch; any command-line
      // arguments are appended after it.
      PApplet.main(concat(params, args));
    } else {
      PApplet.main(params);
    }
  }
}
