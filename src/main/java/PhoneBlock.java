/**
 * Text block type for phone entries; laid out like TextBlock.
 */
final class PhoneBlock extends TextBlock {
	PhoneBlock(RichText out) { 
		super(out);
	}
}
