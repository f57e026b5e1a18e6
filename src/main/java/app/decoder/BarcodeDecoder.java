package app.decoder;

import java.util.Map;

import app.decoder.BitStreamExtractor;
import app.decoder.DecodedResultBuilder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class BarcodeDecoder {

	private final ReedSolomonDecoder reedSolomonDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

	/**
	 * Запускает коррекцию и декодирование блока
	 * @param codewordBytes {byte[]} Список байт
	 * @param startIndex {int} Индекс, с которого начинаются блоки
	 * @param dataCodewords {int} Количество из них данных
	 * @param ecCodewords {int} Из них число байт, отведенное на коррекцию
	 * @param offset {int} Если 0, то обрабатывается каждый байт, 1 — с четным индексом, 2 — с нечетным.
	 * @throws ChecksumException
	 */
	private void correctBlock(byte[] codewordBytes, int startIndex, int dataCodewords, int ecCodewords, int offset) throws ChecksumException {
		//собираем блок, если offset == 0, будут собраны подряд идущие dataCodewords + ecCodewords байты
		//если offset > 0, в блок перенесены будут только байты с соответствующей четностью индекса
		int total = dataCodewords + ecCodewords;
		// With interleaving each block takes every other byte, so 84+40=124 bytes give two blocks
		// of 62, and 68+56 gives two of 62 as well.
		int blockDataCodewords = total / (offset == 0 ? 1 : 2);
		int[] codewordsInts = new int[blockDataCodewords];
		for (int i = 0; i < total; i++) {
			if (offset == 0 || i % 2 == offset - 1) {
				codewordsInts[i / (offset == 0 ? 1 : 2)] = codewordBytes[i + startIndex] & 0xff;
			}
		}
		//при чередовании байты коррекции делятся поровну между двумя блоками
		try {
			// Each interleaved half carries half of the correction codewords, e.g. 40/2=20 per
			// block.
			reedSolomonDecoder.decode(codewordsInts, ecCodewords / (offset == 0 ? 1 : 2));
		} catch (ReedSolomonException ex) {
			// A Reed-Solomon failure is rethrown as ChecksumException, which decode declares to
			// its callers.
			throw ChecksumException.getChecksumInstance();
		}
		// Dump out data bytes
		for (int i = 0; i < dataCodewords; i++) {
			if (offset == 0 || i % 2 == offset - 1) {
				// Only data positions are written back; correction bytes in the array are left as
				// read.
				codewordBytes[i + startIndex] = (byte) codewordsInts[i / (offset == 0 ? 1 : 2)];
			}
		}
	}


	/**
	 * Декодирование кода
	 * @param bits {BitMatrix} 0/1 битовая матрица
	 * @param hints {Map over DecodeHintType to any}
	 * @return результат декодирования исправленных байтов
	 * @throws FormatException если код плохо сформатирован
	 * @throws ChecksumException если ошибки не могут быть исправлены
	 */
	public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws FormatException, ChecksumException {
		BitStreamExtractor parser = new BitStreamExtractor(bits);
		byte[] codewordBytes = parser.extract();
		// The first 20 bytes are a separate block of 10 data and 10 correction codewords. It is
		// corrected first because the mode is read from its low four bits.
		correctBlock(codewordBytes, 0, 10, 10, 0);
		int vi = codewordBytes[0] & 0xf;
		byte[] bytes;
		switch (vi) {
			case 2:
			case 3:
			case 4:
				// Modes 2 to 4 and mode 5 differ only in the data/correction split of the block
				// starting at index 20. Both halves are corrected separately.
				correctBlock(codewordBytes, 20, 84, 40, 1);
				correctBlock(codewordBytes, 20, 84, 40, 2);
				bytes = new byte[94];
				break;
			case 5:
				correctBlock(codewordBytes, 20, 68, 56, 1);
				correctBlock(codewordBytes, 20, 68, 56, 2);
				bytes = new byte[78];
				break;
			default:
				throw FormatException.getFormatInstance();
		}
		// The result is the 10 primary data bytes, then the secondary data bytes, skipping
		// correction bytes 10 to 19: 10+84=94, 10+68=78.
		System.arraycopy(codewordBytes, 0, bytes, 0, 10);
		System.arraycopy(codewordBytes, 20, bytes, 10, bytes.length - 10);
		return DecodedResultBuilder.build(bytes, vi);
	}
}
