/*
 * Value holder for an operator: login, first and last name, company and company description, all
 * set once in the constructor and exposed through getters. server is also given a fixed address
 * there, but no method reads it.
 */
package com.elromex.dkoperator;

public class ElromexOperator {
    private String lastname;
    private String firstname;
    private String company;
    private String desc;
    private String login;
    private String server;

    public ElromexOperator(String login, String firstname, String lastname, String company, String desc) {
        this.login = login;
        this.firstname = firstname;
        this.lastname = lastname;
        this.company = company;
        this.desc = desc;
        server = "https://www.operator-service.example";
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCompany() {
        return company;
    }

    public String getDescCompany() {
        return desc;
    }

    public String getLogin() {
        return login;
    }
}
