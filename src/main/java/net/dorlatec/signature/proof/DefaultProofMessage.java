/*
 * Fixed English texts of a proof of receipt; the body and footer end with CRLF line breaks, and
 * the footer also starts with one, since the generators concatenate the texts without separators.
 */
package net.dorlatec.signature.proof;

/**
 * Plain texts of a proof of receipt.
 */
public class DefaultProofMessage implements ProofMessage {

	public String getTilte() {
		return "PROOF OF RECEIPT";
	}

	public String getBody() {
		return "We confirm that your document has been received.\r\n"
			 + "This proof is signed by the receiving server.\r\n";
	}

	public String getFooter() {
		return "\r\nKeep this proof with your document.\r\n";
	}

	public String getDigestPhrase() {
		return "Digest (SHA1, Base64) of the received document : ";
	}
}
