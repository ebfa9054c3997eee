/*
 * Bean holding one string that starts from a fixed default.
 */
package net.dorlatec.signature.install;

public class Jsp1Bean
{
    private String sample = "Valeur de départ";

    public String getSample()
    {
        return sample;
    }

    public void setSample(String newValue)
    {
        // A null argument is ignored, so the value never becomes null.
        if (newValue != null)
        {
            sample = newValue;
        }
    }
}
