/**
 * Holds one local photo's key, location, catalog, title and description. readImage loads the PNG
 * named from the directory and base name in fileNames.
 */
final class PhotoInfo
{

   long key;
   Waypoint location;
   int catalog;
   String title;
   String description;
   String[] fileNames;

   PhotoInfo(LocalPhotosMenu menu)
   {
   }

   final byte[] readImage()
   {
      return Utils.readStoreBytes(this.fileNames[0] + "/" + this.fileNames[1] + ".png");
   }
}
