/*
 * Carries the fields for an FMCSA file submission: a comment, the ELD identifier, registration id,
 * file name and file content. Callers fill a Builder through chained setters and call build, which
 * copies the builder's current values into final fields. The built model has no setters and no
 * getters in this class. Nothing is validated, so any field left unset stays null.
 */
package com.solnonia.hos.model.impl;

public final class FmcsaSubmitModel {

    private final String comment;
    private final String eldIdentifier;
    private final String eldFilename;
    private final String eldFileContent;
    private final String eldRegistrationId;

    /**
     * Mutable and reusable: setters may be called in any order and repeatedly, the last value
     * wins, and each build call takes a snapshot of the values at that moment.
     */
    public static final class Builder {
        private String comment;
        private String eldIdentifier;
        private String eldFilename;
        private String eldFileContent;
        private String eldRegistrationId;

        public String getComment() {
            return comment;
        }

        public String getEldIdentifier() {
            return eldIdentifier;
        }

        public String getEldFilename() {
            return eldFilename;
        }

        public String getEldFileContent() {
            return eldFileContent;
        }

        public String getEldRegistrationId() {
            return eldRegistrationId;
        }

        public Builder setComment(String value) {
            comment = value;
            return this;
        }

        public Builder setEldIdentifier(String value) {
            eldIdentifier = value;
            return this;
        }

        public Builder setEldFilename(String value) {
            eldFilename = value;
            return this;
        }

        public Builder setEldFileContent(String value) {
            eldFileContent = value;
            return this;
        }

        public Builder setEldRegistrationId(String value) {
            eldRegistrationId = value;
            return this;
        }

        public FmcsaSubmitModel build() {
            return new FmcsaSubmitModel(this);
        }
    }

    /**
     * Reads the fields through the builder's getters, so later setter calls on the same builder do
     * not reach a model that is already built.
     */
    private FmcsaSubmitModel(Builder builder) {
        comment = builder.getComment();
        eldIdentifier = builder.getEldIdentifier();
        eldFilename = builder.getEldFilename();
        eldFileContent = builder.getEldFileContent();
        eldRegistrationId = builder.getEldRegistrationId();
    }
}
