package ch.talnedor.wwmobile;

class ContactInfo {
    String displayName;
    String label;
    int type;
    String group;
    String number;
    int status;
    boolean online;
    boolean selected = false;
    String street;
    String email;
    String city;
    String country;
    String photoUrl;
    String company;
    boolean favorite;
    int rank;
    String department;

    public void setDisplayName (String nameStr) {
        this.displayName = nameStr;
    }

    public void setLabel (String label) {
        this.label = label;
    }

    public void setDepartment (String dep) {
        this.department = dep;
    }

    public int getType () {
        return this.type;
    }

    public String getNumber () {
        return this.number;
    }

    public boolean isSelected () {
        return this.selected;
    }

    public String getStreet () {
        return this.street;
    }

    public String getCity () {
        return this.city;
    }

    public String getCountry () {
        return this.country;
    }

    public String getPhotoUrl () {
        return this.photoUrl;
    }

    public  String getCompany () {
        return this.company;
    }

    public boolean isFavorite () {return this.favorite;}

    public int getRank () {
        return this.rank;
    }

    public String getDisplayName () {
        return this.displayName;
    }

    public String getDepartment () {
        return this.department;
    }

    public void setStatus (int status) {
        this.status = status;
    }

    public void setType (int type) {this.type = type;}

    public void setGroup (String group) {
        this.group = group;
    }

    public void setNumber (String number) {
        this.number = number;
    }

    public void setOnline (boolean online) {
        this.online = online;
    }

    public void setSelected (boolean selected) {
        this.selected = selected;
    }

    public void setStreet (String street) {
        this.street = street;
    }

    public void setCity (String city) {
        this.city = city;
    }

    public void setCountry (String country) { this.country = country; }

    public void setPhotoUrl (String url) { this.photoUrl = url; }

    public void setCompany (String company) {
        this.company = company;
    }

    public void setFavorite (boolean fav) {this.favorite = fav;}

    public void setEmail (String email) { this.email = email; }

    public void setRank (int rank) {this.rank = rank;}
}
