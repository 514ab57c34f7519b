/**
 * Base of rich-text pieces: label, line-break flag and packed margin.
 */
public abstract class ContentBlock 
{
		boolean lineBreak = false;
		
		int margin = 0;
		public String label;
		
		ContentBlock(RichText owner) {}
		public abstract void load();
}
