// Stand-in for ZBar's ImageScanner: hands the frame's luminance plane to zxing (com.google.zxing
// core), which finds every barcode of the formats it reads (QR, EAN/UPC, Code 39/93/128, ITF, ...).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    public void setConfig(int symbology, int config, int value) {
    }

    /** Scans the image; returns how many barcodes were found (0 = none). */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            for (Result result : found) {
                symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
