/*
 * Holds one layer of a feature archive: its bounds, a tree of nodes read from the file and a cache
 * of decoded features. readFrom builds the layer from a stream placed after the archive header.
 * draw asks the tree which features a block needs, takes those it can from the cache, reads the
 * rest through the archive's index and data blocks, and passes them to a LayerRenderer in batches
 * of up to 32.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FeatureLayer 
{
	FeatureCache cache = new FeatureCache();
	Rect bounds = null;
	FeatureTreeNode root = null;
	private boolean readHeader(DataInputStream file)
	{
		try
		{
			//--- start read Layer Information
			this.bounds = Rect.read(file);
			this.cache.loadIndex(file);
			this.root = TreeNode.readTree(file);
			this.root.layout(this.bounds);
			// number the tree nodes breadth-first
			int nodeIndex = 0;
			FeatureTreeNode node = this.root;
			Vector nodes = new Vector();
			FeatureTreeNode[] treeNodes = null;
			nodes.addElement(node);
			// Each pass numbers one level from left to right and gathers the next level. A root
			// with two children and one grandchild is numbered root 0, children 1 and 2,
			// grandchild 3; null child slots are skipped.
			while(nodes.size()>0)
			{
				treeNodes = new FeatureTreeNode[nodes.size()];
				nodes.copyInto(treeNodes);
				nodes.removeAllElements();
				for (int i = 0; i < treeNodes.length; i++) 
				{
					treeNodes[i].index = nodeIndex++;
					for (int j = 0; j < treeNodes[i].children.length; j++) 
					{
						if (treeNodes[i].children[j] != null) 
						{
							nodes.addElement(treeNodes[i].children[j]);
						}
					}
				}
			}
			return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
	public final void draw(Rect viewport,int blockIndex,FeatureArchive fileBlock,Rect tileBounds,Graphics g,LayerRenderer layerRenderer)
	{
		try
		{
			// The tree lookup reads from the section reached with both flags set to 1.
			DataInputStream file = fileBlock.openSection(0, 1, 1);
			int[] blockFeatureIndices = root.loadFeatures(viewport,blockIndex,file);
			file.close();
			fileBlock.closeStream();
			if(blockFeatureIndices!=null)
			{
				FeatureCache featureCache = this.cache;
				try
				{
					// features are cached only when the block needs at most half of the capacity
					boolean useCache = blockFeatureIndices.length <= featureCache.capacity / 2;
					// A block too large for the cache empties it, and none of that block's
					// features are added.
					if(!useCache)
						featureCache.cachedFeatures.clear();
					// Features are rendered 32 at a time, and the slots are nulled after each
					// render.
					Feature[] batch = new Feature[32];
					int batchCount = 0;
					DataInputStream dataFile = null;
					int indexSize = 0;
					int indexPos = 0;
					int[] entries = null;
					loading:
					{
						// take cached features, read the index entry (offset, length) of every other one
						for(int i = 0; i < blockFeatureIndices.length; i++)
						{
							// release sets this table to null, so both loops stop if the layer is
							// released during a draw.
							if(featureCache.cachedFeatures == null)
								break loading;
							Feature feature = null;
							if(useCache)
								feature = (Feature)featureCache.cachedFeatures.get(new Integer(blockFeatureIndices[i]));
							if(feature == null)
							{
								// Index entries are 8 bytes each, at feature number times 8, and
								// indexPos is just past the last entry read. A target behind it
								// needs a fresh stream from the start of the index: number 3 after
								// number 5 gives 24 - 48 < 0. openSection closes the stream it
								// gave before.
								if(dataFile == null || (blockFeatureIndices[i] << 3) - indexPos < 0)
								{
									dataFile = fileBlock.openSection(0, 0, 0);
									indexSize = dataFile.readInt();
									indexPos = 0;
									if(entries == null)
										entries = new int[blockFeatureIndices.length << 1];
								}
								if((blockFeatureIndices[i] << 3) - indexPos > 0)
									dataFile.skip((blockFeatureIndices[i] << 3) - indexPos);
								// Entries are kept at 2i and 2i+1 so that the data pass finds them
								// by position i.
								entries[i << 1] = dataFile.readInt();
								entries[(i << 1) + 1] = dataFile.readInt();
								indexPos = (blockFeatureIndices[i] << 3) + 8;
							}
							else
							{
								// -1 marks a feature already taken from the cache, so the data
								// pass skips it.
								blockFeatureIndices[i] = -1;
								batch[batchCount++] = feature;
								if(batchCount == batch.length)
								{
									layerRenderer.render(batch, tileBounds, blockIndex, g);
									for(int j = 0; j < batchCount; j++)
										batch[j] = null;
									batchCount = 0;
								}
							}
						}
						if(dataFile != null)
						{
							// move from the index to the start of the feature data
							dataFile.skip(indexSize - indexPos + 4);
							int dataPos = 0;
							for(int i = 0; i < blockFeatureIndices.length; i++)
							{
								if(featureCache.cachedFeatures == null)
									break loading;
								if(blockFeatureIndices[i] != -1)
								{
									int offset = entries[i << 1];
									int length = entries[(i << 1) + 1];
									// Offsets count from the data start. A later offset is reached
									// by skipping; an earlier one by reopening and skipping from
									// 0.
									if(offset > dataPos)
									{
										dataFile.skip(offset - dataPos);
										dataPos = offset;
									}
									else if(offset < dataPos)
									{
										dataFile = fileBlock.openSection(0, 0, 1);
										// Steps over the data length int that comes before offset
										// 0.
										dataFile.readInt();
										dataFile.skip(offset);
										dataPos = offset;
									}
									Feature feature = Feature.read(dataFile);
									// dataPos assumes Feature.read used exactly the indexed
									// length.
									dataPos += length;
									// A null feature is neither rendered nor cached.
									if(feature == null)
										continue;
									batch[batchCount++] = feature;
									if(batchCount == batch.length)
									{
										layerRenderer.render(batch, tileBounds, blockIndex, g);
										for(int j = 0; j < batchCount; j++)
											batch[j] = null;
										batchCount = 0;
									}
									if(feature != null && useCache)
										featureCache.cachedFeatures.put(new Integer(blockFeatureIndices[i]), feature);
								}
							}
							// Once the table reaches capacity it is emptied whole.
							if(featureCache.cachedFeatures != null && featureCache.cachedFeatures.size() >= featureCache.capacity)
								featureCache.cachedFeatures.clear();
						}
						if(featureCache.cachedFeatures != null && batchCount != 0)
						{
							// The last partial batch goes out in an array of its exact size.
							Feature[] rest = new Feature[batchCount];
							System.arraycopy(batch, 0, rest, 0, batchCount);
							layerRenderer.render(rest, tileBounds, blockIndex, g);
						}
					}
				}catch(Exception e){e.printStackTrace();}
			}
			fileBlock.closeStream();
		}catch(Exception e){e.printStackTrace();}
	}
	public static FeatureLayer readFrom(DataInputStream file)
	{
		try
		{
			FeatureLayer fLayer = new FeatureLayer();
			fLayer.readHeader(file);
			return fLayer;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
