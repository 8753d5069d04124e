/*
 * Parses SMI pieces node by node from one SubtitleParser, where each node's parse reads on from
 * where the previous one stopped: a comment, an opening tag, the text inside it, then its closing
 * tag. It also checks CharsetToolkit's guess: a byte-order mark decides the charset, otherwise
 * valid UTF-8 is taken as UTF-8 and anything else gets the default. SubtitleManager is shown to
 * load an SMI that has a UTF-8 byte-order mark in front of it.
 */
package com.pribenix.iduplayer.parser;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File file(byte[] data) throws Exception {
		File f = mFolder.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	private Charset guess(byte[] data) throws Exception {
		// Looks at up to 4096 bytes, with EUC-KR as the default charset.
		return CharsetToolkit.guessEncoding(file(data), 4096, EUC_KR);
	}

	@Test
	public void tagNodeReadsNameClosingTagAndAttributesAfterAComment() throws Exception {
		SubtitleParser parser = new SubtitleParser(
				file("<!-- <P Class=X> --><FONT color=\"#ff0000\" face='A B' size=3 bold>red</FONT>".getBytes(US_ASCII)),
				"EUC-KR");
		CommentNode comment = new CommentNode(parser);
		comment.parse();
		// The comment's text keeps its trailing space but not the space after the opening marker.
		assertEquals("<P Class=X> ", comment.getCommentString());
		TagNode font = new TagNode(parser);
		font.parse();
		assertEquals("FONT", font.getTagName());
		assertFalse(font.isClosedTag());
		// Double-quoted, single-quoted with a space, unquoted and bare attributes; a bare
		// attribute maps to the empty string.
		assertEquals(Map.of("color", "#ff0000", "face", "A B", "size", "3", "bold", ""), font.getAttrs());
		// text inside a tag ends at the closing tag
		TextNode text = new TextNode(parser, font);
		text.parse();
		assertEquals("red", text.getParsedText());
		TagNode close = new TagNode(parser);
		close.parse();
		assertEquals("/FONT", close.getTagName());
		assertTrue(close.isClosedTag());
		// A closing tag has null attributes, not an empty map.
		assertNull(close.getAttrs());
	}

	@Test
	public void encodingIsTheByteOrderMarkOrValidUtf8ElseTheDefault() throws Exception {
		String smi = "<SAMI><BODY><SYNC Start=1000><P Class=KRCC>안녕하세요\r\n";
		assertEquals(UTF_8, guess(("\uFEFF<SAMI>").getBytes(UTF_8)));
		assertEquals(UTF_16LE, guess(("\uFEFF<SAMI>").getBytes(UTF_16LE)));
		assertEquals(UTF_8, guess(smi.getBytes(UTF_8)));
		assertEquals(EUC_KR, guess(smi.getBytes(EUC_KR)));
		// Plain ASCII is not taken as UTF-8 and gets the default.
		assertEquals(EUC_KR, guess("<SAMI>".getBytes(US_ASCII)));

		// an SMI behind a byte-order mark is still read as SMI
		SubtitleManager manager = new SubtitleManager();
		assertTrue(manager.IsLoadingSubtitle(file(("\uFEFF" + smi).getBytes(UTF_8)).getPath()));
		// Language 0 is the first class in the file, KRCC.
		assertEquals("KRCC", manager.getLanguageName(0));
	}
}
