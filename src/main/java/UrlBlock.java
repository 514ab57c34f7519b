/**
 * Text block type for url entries; laid out like TextBlock.
 */
final class UrlBlock extends TextBlock {
	UrlBlock(RichText out) { 
		super( out ); 
	}
}
