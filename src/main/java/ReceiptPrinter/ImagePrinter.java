package ReceiptPrinter;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

import jpos.PosUtils;

public class ImagePrinter implements ImageObserver {

    private String fileName = null;
    private String port = null;

    public ImagePrinter(String port, String fileName) {
        this.port = port;
        this.fileName = fileName;
    }


    private static final String jLeft =   "\u001Ba\u0000"; //left justify text
    private static final String jCentre = "\u001Ba\u0001"; //centre justify text

    public boolean PrintImage() {
        //Make sure the image file can be opened
        try {
            try (FileInputStream fileIn = new FileInputStream(fileName)) {


            }
        } catch (Exception ex) {
            return false;
        }

        //Get an AWT image and prepare it for printing
        Image image = new ImageIcon(fileName).getImage();
        image.flush();

        //Create a pixel array to contain pixels - height must be a multiple of 24!
        int width = image.getWidth(this);
        int height = (image.getHeight(this) / 24 + 1) * 24;
        if (width < 0 || image.getHeight(this) < 0) {
            return false;
        }
        int[] pixels = new int[width * height];

        //Initialize the image to all white
        int count;
        for (count = 0; count < (width * height); count++) {
            pixels[count] = 255;
        }

        //Copy image data into pixel array
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            grabber.grabPixels();
            grabber.getPixels();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        //Initiate printer commands
        try {
            try (FileOutputStream fileOut = new FileOutputStream(port, true)) {
                try (DataOutputStream outImage = new DataOutputStream(fileOut)) {
                    int code, row, col;

                    //Centre the image and set line spacing to 24 dots
                    outImage.writeBytes(jCentre);
                    outImage.write((byte) 27);
                    outImage.write((byte) 51);
                    outImage.write((byte) 24);

                    //Process row by row, print as 24 dot strips
                    int nHeight = ((height / 24) * 24) - 1;
                    for (row = 0; row < nHeight; row += 24) {
                        outImage.write((byte) 27);
                        outImage.write((byte) 42);
                        outImage.write((byte) 33);
                        outImage.write(width);
                        outImage.write((byte) (width / 256));

                        for (col = 0; col < width; col++) {
                            //Process this column of 24 bits
                            code = 0;
                            //Process next 8 bits
                            if ((pixels[(row) * width + col] & 0x000000ff) < 128) {
                                code += (128);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (64);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (32);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (16);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (8);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (4);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 2;
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 1;
                            }

                            //write 8 bit data stream
                            outImage.write((byte) code);

                            //Process next 8 bits
                            code = 0;
                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (128);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (64);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (32);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (16);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (8);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (4);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 2;
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 1;
                            }

                            //write 8 bit data stream
                            outImage.write((byte) code);

                            //Process next 8 bits
                            code = 0;
                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (128);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (64);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (32);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (16);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (8);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += (4);
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 2;
                            }

                            if ((pixels[(++row) * width + col] & 0x000000ff) < 128) {
                                code += 1;
                            }

                            //write 8 bit data stream
                            outImage.write((byte) code);

                            row -= 23;
                        }

                        //End row and place a line feed
                        outImage.write(13); //CRLF
                        outImage.write(10);
                    }
                    //Reset line spacing
                    outImage.write((byte) 27);
                    outImage.write((byte) 50);
                    outImage.writeBytes(jLeft);
                    outImage.flush();
                }
                fileOut.flush();
            }
        } catch (IOException ex) {
            PosUtils.logError(ex);
            return false;
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        //Clean up
        pixels = null;
        image.flush();
        image = null;

        return true;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Method imageUpdate() not yet implemented.");
    }
}
