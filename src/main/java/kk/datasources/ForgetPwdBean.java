/*
 * Holds one recovery question and its answer as two plain strings; both start null and nothing
 * checks them.
 */
package kk.datasources;

/**
 * One password recovery question and its answer.
 */
public class ForgetPwdBean {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
