package net.dorlatec.signature.proof;

/**
 * The texts of a proof of receipt. Each text carries its own line breaks,
 * since the proof generators put no separator between them.
 */
public interface ProofMessage {

	/**
	 * @return title of the proof
	 */
	String getTilte();

	/**
	 * @return body of the proof
	 */
	String getBody();

	/**
	 * @return footer of the proof
	 */
	String getFooter();

	/**
	 * @return label written before the digest of the received document
	 */
	String getDigestPhrase();
}
