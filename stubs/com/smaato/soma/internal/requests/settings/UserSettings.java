// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.smaato.soma.internal.requests.settings;

public class UserSettings {
    public enum Gender { UNSET, MALE, FEMALE }

    private int age;
    private Gender gender = Gender.UNSET;
    private boolean coppa;

    public void setAge(int age) {
        this.age = age;
    }

    public void setUserGender(Gender gender) {
        this.gender = gender;
    }

    public void setCOPPA(boolean coppa) {
        this.coppa = coppa;
    }
}
