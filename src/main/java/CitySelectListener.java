/**
 * Receives the name of the city or sub-entry picked in CityListScreen.
 */
public abstract interface CitySelectListener
{
  public abstract void onCitySelected(String name);
}
