/*
 * Writes build-wide static defaults into PhoneCore fields; load only delegates to applyDefaults,
 * so calling it again writes the same values again.
 */
package quarivia;

public class ConfigLoader
{
	PhoneCore c=null;

	private static boolean loaded=false;

	public ConfigLoader()
	{
	}

	public ConfigLoader(PhoneCore core)
	{
		c=core;
	}

	public void load()
	{
		applyDefaults();
	}

	public void applyDefaults()
	{
		if(PhoneCore.configLevel<1)
		{
			PhoneCore.configKey="w9an1klpegh74azno5dwbgt";
		}
		else if(PhoneCore.configLevel<2)
		{
			PhoneCore.configKey="h2b1a9hnqx7gj3ppkqn6j";
		}

		// the fixed key below always replaces the level specific one
		PhoneCore.configKey="h39idbfqw7116ghh";
		PhoneCore.pw="encrypted__3__HhEUW0k=";
		PhoneCore.buildYear=2019;
		PhoneCore.buildType=3;
	}

}
