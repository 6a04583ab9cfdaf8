// Stand-in for the host application's C-style number formatter (see README, "Stand-ins").
package com.scigress;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Formats one double with a C-style format: {@code %[-][0][width][.precision]} followed by
 * {@code lf}, {@code f}, {@code e}, {@code g} or {@code d}. The {@code l} is ignored and text around
 * the conversion is copied. {@code d} rounds to the nearest whole number and ignores the precision.
 */
public class PrintfFormat {
	private String m_prefix;
	private String m_suffix;
	private boolean m_leftAlign;
	private boolean m_zeroPad;
	private int m_width;
	private int m_precision = -1;
	private char m_conversion;

	public PrintfFormat(String format) {
		int i = format.indexOf('%');
		m_prefix = format.substring(0, i);
		i++;
		for (; format.charAt(i) == '-' || format.charAt(i) == '0'; i++) {
			if (format.charAt(i) == '-')
				m_leftAlign = true;
			else
				m_zeroPad = true;
		}
		for (; Character.isDigit(format.charAt(i)); i++)
			m_width = m_width * 10 + (format.charAt(i) - '0');
		if (format.charAt(i) == '.') {
			m_precision = 0;
			for (i++; Character.isDigit(format.charAt(i)); i++)
				m_precision = m_precision * 10 + (format.charAt(i) - '0');
		}
		if (format.charAt(i) == 'l')
			i++;
		m_conversion = format.charAt(i);
		m_suffix = format.substring(i + 1);
	}

	public String sprintf(double value) {
		String body;
		switch (m_conversion) {
		case 'f':
			body = format(value, precision(6), false);
			break;
		case 'e':
			body = format(value, precision(6), true);
			break;
		case 'g':
			body = formatG(value);
			break;
		case 'd':
			body = Long.toString(Math.round(value));
			break;
		default:
			throw new IllegalArgumentException("Unsupported conversion %" + m_conversion);
		}
		return m_prefix + pad(body, Double.isFinite(value)) + m_suffix;
	}

	private int precision(int defaultPrecision) {
		return m_precision < 0 ? defaultPrecision : m_precision;
	}

	/**
	 * %.pf or %.pe as C prints them: the exact binary value rounded half-even (Formatter would
	 * round its shortest decimal form half-up), keeping the sign of a negative value that rounds to 0.
	 */
	private static String format(double value, int p, boolean exponent) {
		if (!Double.isFinite(value))
			return Double.isNaN(value) ? "nan" : value > 0 ? "inf" : "-inf";
		BigDecimal exact = new BigDecimal(value);
		BigDecimal rounded = exponent ? exact.round(new MathContext(p + 1, RoundingMode.HALF_EVEN))
				: exact.setScale(p, RoundingMode.HALF_EVEN);
		String s = String.format(Locale.ROOT, "%." + p + (exponent ? "e" : "f"), rounded);
		return Math.copySign(1, value) < 0 && !s.startsWith("-") ? "-" + s : s;
	}

	/** C's %g: %e or %f by the decimal exponent, then without trailing zeros. */
	private String formatG(double value) {
		int p = Math.max(precision(6), 1);
		if (!Double.isFinite(value))
			return format(value, 0, false);
		String exp = format(value, p - 1, true);
		int x = Integer.parseInt(exp.substring(exp.indexOf('e') + 1));
		if (x >= -4 && x < p)
			return stripZeros(format(value, p - 1 - x, false));
		int e = exp.indexOf('e');
		return stripZeros(exp.substring(0, e)) + exp.substring(e);
	}

	private static String stripZeros(String number) {
		if (number.indexOf('.') < 0)
			return number;
		int end = number.length();
		while (number.charAt(end - 1) == '0')
			end--;
		if (number.charAt(end - 1) == '.')
			end--;
		return number.substring(0, end);
	}

	private String pad(String body, boolean finite) {
		int fill = m_width - body.length();
		if (fill <= 0)
			return body;
		String blanks = " ".repeat(fill);
		if (m_leftAlign)
			return body + blanks;
		if (m_zeroPad && finite) {
			int sign = body.startsWith("-") ? 1 : 0;
			return body.substring(0, sign) + "0".repeat(fill) + body.substring(sign);
		}
		return blanks + body;
	}
}
