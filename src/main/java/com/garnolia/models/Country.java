package com.garnolia.models;

import android.content.Context;

import com.garnolia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A country of the phone number picker: name, dialling code and flag.
 */
public class Country {

    private final String name;
    private final int countryCode;
    private final int resId;

    public Country(String name, int countryCode, int resId) {
        this.name = name;
        this.countryCode = countryCode;
        this.resId = resId;
    }

    /**
     * The countries of res/raw/countries.txt, one "name;dialling code" a line, in file order.
     * All share the placeholder flag.
     */
    public static List<Country> getAll(Context context) {
        List<Country> countries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";");
                if (parts.length == 2) {
                    countries.add(new Country(parts[0], Integer.parseInt(parts[1].trim()), R.drawable.ic_flag_placeholder));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("countries list unreadable", e);
        }
        return countries;
    }

    public String getName() {
        return name;
    }

    /**
     * The dialling code with its plus sign, e.g. "+44".
     */
    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    public int getResId() {
        return resId;
    }
}
