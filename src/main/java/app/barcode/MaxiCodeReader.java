package app.barcode;

import java.util.Map;

import k4.BarcodeFormat;
import k4.BinaryBitmap;
import k4.ChecksumException;
import k4.DecodeHintType;
import k4.FormatException;
import k4.NotFoundException;
import k4.Reader;
import k4.Result;
import k4.ResultMetadataType;
import k4.ResultPoint;

import r4.BitMatrix;
import r4.DecoderResult;

import app.decoder.Decoder;

/**
 * Decodes MaxiCodes from pure barcode images.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * Shared empty array, because a result from a pure image carries no located points.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Decodes without hints. Only images flagged with the PURE_BARCODE hint are
   * supported, so this always throws NotFoundException.
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    // With no hints the PURE_BARCODE check below fails, so this overload never decodes.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // A missing hints map and a map without PURE_BARCODE are rejected the same way. Only the key's
    // presence is tested; its value is ignored.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.a();
    }
    BitMatrix bits = sampleGrid(image.a());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(
        decoderResult.h(),
        decoderResult.e(),
        NO_POINTS,
        BarcodeFormat.MAXICODE);
    // The error-correction level is attached as metadata only when the decoder reports one.
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * Samples the 30x33 module grid from a pure, unrotated image of the code;
   * odd rows are shifted by half a module.
   */
  private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {

    int[] enclosingRectangle = image.g();
    // No enclosing rectangle means nothing was found in the image, so no grid is sampled.
    if (enclosingRectangle == null) {
      throw NotFoundException.a();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    BitMatrix bits = new BitMatrix(30, 33); // MaxiCode is 30x33
    for (int y = 0; y < 33; y++) {
      // Sample at each row's centre. With height 330, row 0 reads top + 165 / 33 = top + 5, and
      // row 1 reads top + 15.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows add half a module before dividing. With width 300 and x = 0, even rows read
        // left + 5 and odd rows read left + (150 + 150) / 30 = left + 10.
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.d(ix, iy)) {
          bits.n(x, y);
        }
      }
    }
    return bits;
  }

}
